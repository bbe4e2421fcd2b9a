/*
 * Options stored as JSON: a format version and the last selected address.
 */
package ca.evratec.wlednativeandroid

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Options(
    val version: Int,
    val lastSelectedAddress: String
)
