/*
 * Counts of each reaction on a release.
 */
package ca.evratec.wlednativeandroid.model.githubapi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The keys +1 and -1 map to positive and negative. Release.reactions is nullable, so this whole
 * object may be absent.
 */
@JsonClass(generateAdapter = true)
data class Reactions(
    val url: String,
    @Json(name = "total_count") val totalCount: Int,
    @Json(name = "+1") val positive: Int,
    @Json(name = "-1") val negative: Int,
    val laugh: Int,
    val hooray: Int,
    val confused: Int,
    val heart: Int,
    val rocket: Int,
    val eyes: Int
)
