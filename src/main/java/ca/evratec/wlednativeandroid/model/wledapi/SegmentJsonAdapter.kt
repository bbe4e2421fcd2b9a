/*
 * A Moshi adapter for Segment. Reading skips every member of the object and returns a new empty
 * Segment; writing emits {}. Segment content therefore does not survive a read followed by a
 * write.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * The moshi parameter matches the constructor Moshi calls, but this adapter needs no nested
 * adapters.
 */
@Suppress("UNUSED_PARAMETER")
class SegmentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Segment>() {

    /**
     * A value that is not an object, such as null or a number, makes beginObject throw.
     */
    override fun fromJson(reader: JsonReader): Segment {
        reader.beginObject()
        while (reader.hasNext()) {
            // Segment has no properties, so every name is unknown and skipped.
            reader.skipName()
            reader.skipValue()
        }
        reader.endObject()
        return Segment()
    }

    override fun toJson(writer: JsonWriter, value_: Segment?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.endObject()
    }

    /**
     * 29 is the length of "GeneratedJsonAdapter(Segment)".
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Segment").append(')') }
}
