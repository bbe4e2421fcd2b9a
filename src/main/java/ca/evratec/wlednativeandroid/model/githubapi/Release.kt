/*
 * A JSON model of one release: its identity, tag, flags, publish times, body text, author and
 * attached files.
 */
package ca.evratec.wlednativeandroid.model.githubapi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only reactions and mentions_count may be missing or null; any other absent or null key fails the
 * parse. assets must be an array, though it may be empty. Timestamps stay strings.
 */
@JsonClass(generateAdapter = true)
data class Release(
    val url: String,
    @Json(name = "assets_url") val assetsUrl: String,
    @Json(name = "upload_url") val uploadUrl: String,
    @Json(name = "html_url") val htmlUrl: String,
    val id: Int,
    val author: Author,
    @Json(name = "node_id") val nodeId: String,
    @Json(name = "tag_name") val tagName: String,
    @Json(name = "target_commitish") val targetCommitish: String,
    val name: String,
    val draft: Boolean,
    val prerelease: Boolean,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "published_at") val publishedAt: String,
    val assets: List<Asset>,
    @Json(name = "tarball_url") val tarballUrl: String,
    @Json(name = "zipball_url") val zipballUrl: String,
    val body: String,
    val reactions: Reactions?,
    @Json(name = "mentions_count") val mentionsCount: Int?
)
