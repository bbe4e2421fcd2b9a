/*
 * A JSON model of a file attached to a release, read by Moshi. @Json maps the snake_case keys to
 * these properties.
 */
package ca.evratec.wlednativeandroid.model.githubapi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only label may be null. Any other key that is missing or null fails the parse.
 */
@JsonClass(generateAdapter = true)
data class Asset(
    val url: String,
    val id: Int,
    @Json(name = "node_id") val nodeId: String,
    val name: String,
    val label: String?,
    val uploader: Uploader,
    @Json(name = "content_type") val contentType: String,
    val state: String,
    val size: Long,
    @Json(name = "download_count") val downloadCount: Int,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "updated_at") val updatedAt: String,
    @Json(name = "browser_download_url") val browserDownloadUrl: String
)
