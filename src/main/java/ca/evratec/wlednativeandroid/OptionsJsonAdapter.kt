/*
 * Converts Options to and from a JSON object with two required keys, using Moshi's name-index
 * matching and per-type delegate adapters. fromJson walks the object, fills nullable locals by key
 * index and skips unknown keys. It throws when a key has an explicit null, and throws again after
 * the object closes if either key never appeared. toJson rejects a null Options and always writes
 * both keys in a fixed order.
 */
package ca.evratec.wlednativeandroid

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class OptionsJsonAdapter(moshi: Moshi) : JsonAdapter<Options>() {
    /**
     * The index of each name here is what selectName returns, so 0 must stay version and 1
     * lastSelectedAddress to match the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("version",
            "lastSelectedAddress")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
            emptySet(), "version")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "lastSelectedAddress")

    /**
     * 29 is exactly the length of "GeneratedJsonAdapter(Options)": 21 + 7 + 1 characters.
     */
    override fun toString(): String = buildString(29) {
            append("GeneratedJsonAdapter(").append("Options").append(')')
        }

    override fun fromJson(reader: JsonReader): Options {
        var version: Int? = null
        var lastSelectedAddress: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any name not in the table. If a key appears twice, the
            // later value overwrites the earlier one.
            when (reader.selectName(options)) {
                0 -> version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)

                1 -> lastSelectedAddress =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastSelectedAddress", "lastSelectedAddress",
                            reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue drops the whole value, including any nested arrays or objects.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For {"version":2}, lastSelectedAddress is still null here, so missingProperty throws
        // instead of building Options.
        return Options(version = version ?: throw Util.missingProperty("version", "version", reader), lastSelectedAddress = lastSelectedAddress ?: throw Util.missingProperty("lastSelectedAddress", "lastSelectedAddress", reader))
    }

    /**
     * Only non-null values are accepted; callers that need null must wrap this adapter with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: Options?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("version")
        intAdapter.toJson(writer, value_.version)
        writer.name("lastSelectedAddress")
        stringAdapter.toJson(writer, value_.lastSelectedAddress)
        writer.endObject()
    }
}
