/*
 * LED figures from a device reply. pwr, maxpwr and maxseg map to longer names, and any absent key
 * reads as null.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Leds(
    val count: Int? = null,
    @Json(name = "pwr") val estimatedPowerUsed: Int? = null,
    val fps: Int? = null,
    @Json(name = "maxpwr") val maxPower: Int? = null,
    @Json(name = "maxseg") val maxSegment: Int? = null
)
