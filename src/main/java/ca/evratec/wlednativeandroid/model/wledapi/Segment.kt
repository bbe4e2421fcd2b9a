package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.JsonClass

/**
 * No segment field is read; each entry of "seg" is skipped and written back as an empty object.
 */
@JsonClass(generateAdapter = true)
class Segment
