/*
 * Battery readings under keys that contain spaces. The items stay untyped, so Moshi gives numbers
 * as Double and text as String.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserMods(
    @Json(name = "Battery level") val batteryLevel: List<Any>? = null,
    @Json(name = "Battery voltage") val batteryVoltage: List<Any>? = null
)
