/*
 * A device information reply, read by InfoJsonAdapter. Every property is nullable and defaults to
 * null, so any key may be absent.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Info(
    @Json(name = "ver") val version: String? = null,
    @Json(name = "arch") val platformName: String? = null,
    val leds: Leds? = null,
    val brand: String? = null,
    @Json(name = "mac") val macAddress: String? = null,
    val name: String? = null
)
