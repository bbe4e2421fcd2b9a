package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * verbose ("v") asks the device to answer with its full state.
 */
@JsonClass(generateAdapter = true)
data class JsonPost(
    @Json(name = "on") val isOn: Boolean? = null,
    @Json(name = "bri") val brightness: Int? = null,
    @Json(name = "v") val verbose: Boolean = true
)
