/*
 * Wireless link fields, all optional with null defaults; ap maps to isApMode.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Wifi(
    val bssid: String? = null,
    val rssi: Int? = null,
    val signal: Int? = null,
    val channel: Int? = null,
    @Json(name = "ap") val isApMode: Boolean? = null
)
