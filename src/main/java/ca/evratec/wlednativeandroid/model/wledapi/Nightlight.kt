/*
 * Nightlight settings, nested in State under nl. dur, tbri and rem map to longer names, and every
 * key is optional with a null default.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Nightlight(
    @Json(name = "on") val isOn: Boolean? = null,
    @Json(name = "dur") val duration: Int? = null,
    val fade: Boolean? = null,
    val mode: Int? = null,
    @Json(name = "tbri") val targetBrightness: Int? = null,
    @Json(name = "rem") val remainingTime: Int? = null
)
