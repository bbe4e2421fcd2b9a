/*
 * Moshi-mapped pair of device state and info objects, both required.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceStateInfo(
    @Json(name = "state") val state: State,
    @Json(name = "info") val info: Info
)
