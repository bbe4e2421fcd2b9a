package ca.evratec.wlednativeandroid.service.api.ravewear

import com.squareup.moshi.JsonClass

/**
 * Property names double as JSON keys, so the snake_case names must not be renamed.
 */
@JsonClass(generateAdapter = true)
data class ManifestTargetEntry(
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val released_at: String,
    val min_installed_version: String?,
    // can be null in the manifest JSON, so optional
    val changelog: String?,
)
