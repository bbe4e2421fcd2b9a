/*
 * Holds the latest-firmware manifest: one top-level build with its checksum and size, plus
 * optional entries keyed by target name.
 */
package ca.evratec.wlednativeandroid.service.api.ravewear

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RavewearManifest(
    val version: String,
    val target: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val released_at: String,
    val min_installed_version: String?,
    val changelog: String?,
    // Optional per-target entries
    val targets: Map<String, ManifestTargetEntry>? = null,
)
