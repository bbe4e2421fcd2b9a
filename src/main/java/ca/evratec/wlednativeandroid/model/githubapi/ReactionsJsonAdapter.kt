/*
 * Converts between a reactions JSON object and Reactions in both directions. fromJson reads the
 * ten known keys into nullable locals and skips any other keys. It builds the Reactions only after
 * the whole object has been read. toJson writes all ten keys back. Both methods use the same JSON
 * names, and they share the two delegate adapters that are taken from the Moshi instance when the
 * adapter is built.
 */
package ca.evratec.wlednativeandroid.model.githubapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ReactionsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Reactions>() {

    /**
     * The position of each name here is the case number that selectName returns in fromJson, so
     * reordering this list changes which field a key fills; "+1" fills positive and "-1" fills
     * negative.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("url", "total_count", "+1", "-1", "laugh", "hooray", "confused", "heart", "rocket", "eyes")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "url")

    /**
     * This single adapter for the primitive int type reads and writes all nine counters.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType!!,
            emptySet(), "totalCount")

    /**
     * The capacity of 31 is the exact length of the text built here, so the builder never has to
     * grow.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("Reactions").append(')')
    }

    /**
     * Each local stays null until its key is read, so null means the key was not seen. If a key
     * appears twice, the later value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): Reactions {
        var url: String? = null
        var totalCount: Int? = null
        var positive: Int? = null
        var negative: Int? = null
        var laugh: Int? = null
        var hooray: Int? = null
        var confused: Int? = null
        var heart: Int? = null
        var rocket: Int? = null
        var eyes: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys that match an entry in options give its index and fall into the numbered cases;
            // a key such as "tada" gives -1.
            when (reader.selectName(options)) {
                // An explicit JSON null throws at once, naming both the property and the JSON key;
                // an absent key is only caught after the loop.
                0 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url",
                        "url", reader)
                1 -> totalCount = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("totalCount", "total_count", reader)
                2 -> positive = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("positive", "+1", reader)
                3 -> negative = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("negative", "-1", reader)
                4 -> laugh = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("laugh", "laugh", reader)
                5 -> hooray = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("hooray", "hooray", reader)
                6 -> confused = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("confused", "confused", reader)
                7 -> heart = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("heart", "heart", reader)
                8 -> rocket = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("rocket", "rocket", reader)
                9 -> eyes = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("eyes", "eyes", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The -1 result leaves the name unread, so skipName must come before skipValue
                    // to keep the reader in step.
                    reader.skipValue()
                }
            }
        }
        // The object is closed before validation, so a missing key is reported only after the
        // whole object has been read; for example, an object without "eyes" fails at the last
        // argument.
        reader.endObject()
        return Reactions(
                url = url ?: throw Util.missingProperty("url", "url", reader),
                totalCount = totalCount ?: throw Util.missingProperty("totalCount", "total_count",
                        reader),
                positive = positive ?: throw Util.missingProperty("positive", "+1", reader),
                negative = negative ?: throw Util.missingProperty("negative", "-1", reader),
                laugh = laugh ?: throw Util.missingProperty("laugh", "laugh", reader),
                hooray = hooray ?: throw Util.missingProperty("hooray", "hooray", reader),
                confused = confused ?: throw Util.missingProperty("confused", "confused",
                        reader),
                heart = heart ?: throw Util.missingProperty("heart", "heart", reader),
                rocket = rocket ?: throw Util.missingProperty("rocket", "rocket", reader),
                eyes = eyes ?: throw Util.missingProperty("eyes", "eyes", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Reactions?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is written, zero counts included, in the same order as options.
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("total_count")
        intAdapter.toJson(writer, value_.totalCount)
        writer.name("+1")
        intAdapter.toJson(writer, value_.positive)
        writer.name("-1")
        intAdapter.toJson(writer, value_.negative)
        writer.name("laugh")
        intAdapter.toJson(writer, value_.laugh)
        writer.name("hooray")
        intAdapter.toJson(writer, value_.hooray)
        writer.name("confused")
        intAdapter.toJson(writer, value_.confused)
        writer.name("heart")
        intAdapter.toJson(writer, value_.heart)
        writer.name("rocket")
        intAdapter.toJson(writer, value_.rocket)
        writer.name("eyes")
        intAdapter.toJson(writer, value_.eyes)
        writer.endObject()
    }
}
