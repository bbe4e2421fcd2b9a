/*
 * Converts a ManifestTargetEntry to and from JSON through Moshi. Reading walks the object's keys
 * and matches each to an index in a fixed name list. Values are held in nullable locals, and the
 * entry is built only once the object has closed. Writing emits all seven keys in a fixed order.
 * Both directions share the three delegate adapters taken from the Moshi instance passed in.
 */
package ca.evratec.wlednativeandroid.service.api.ravewear

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ManifestTargetEntryJsonAdapter(moshi: Moshi) : JsonAdapter<ManifestTargetEntry>() {
    /**
     * The position of each name here is the index that fromJson's when branches on, so "size" is 3
     * and "changelog" is 6; reordering this list without updating those branches would put values
     * in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("version", "url", "sha256", "size", "released_at", "min_installed_version", "changelog")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "version")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "size")
    /**
     * Same String type as stringAdapter but typed nullable, so a JSON null for the two optional
     * fields is stored instead of rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "min_installed_version")

    override fun toString(): String = "GeneratedJsonAdapter(ManifestTargetEntry)"

    override fun fromJson(reader: JsonReader): ManifestTargetEntry {
        var version: String? = null
        var url: String? = null
        var sha256: String? = null
        var size: Long? = null
        var releasedAt: String? = null
        var minInstalledVersion: String? = null
        var changelog: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null on a required key fails immediately with the field name and reader
                // path; if a key repeats, the last value read wins.
                0 -> version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version", "version", reader)
                1 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
                2 -> sha256 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha256", "sha256", reader)
                3 -> size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size", reader)
                4 -> releasedAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("released_at", "released_at", reader)
                // An explicit null and an absent key both leave this null.
                5 -> minInstalledVersion = nullableStringAdapter.fromJson(reader)
                6 -> changelog = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys are skipped name and value together, so the reader stays
                    // positioned at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Any required key never seen in the object throws missingProperty here, after the whole
        // object has been consumed.
        return ManifestTargetEntry(
            version = version ?: throw Util.missingProperty("version", "version", reader),
            url = url ?: throw Util.missingProperty("url", "url", reader),
            sha256 = sha256 ?: throw Util.missingProperty("sha256", "sha256", reader),
            size = size ?: throw Util.missingProperty("size", "size", reader),
            released_at = releasedAt ?: throw Util.missingProperty("released_at", "released_at", reader),
            min_installed_version = minInstalledVersion,
            changelog = changelog,
        )
    }

    override fun toJson(writer: JsonWriter, value_: ManifestTargetEntry?) {
        // A null top-level value is rejected outright rather than written as JSON null.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("version"); stringAdapter.toJson(writer, value_.version)
        writer.name("url"); stringAdapter.toJson(writer, value_.url)
        writer.name("sha256"); stringAdapter.toJson(writer, value_.sha256)
        writer.name("size"); longAdapter.toJson(writer, value_.size)
        writer.name("released_at"); stringAdapter.toJson(writer, value_.released_at)
        writer.name("min_installed_version"); nullableStringAdapter.toJson(writer, value_.min_installed_version)
        writer.name("changelog"); nullableStringAdapter.toJson(writer, value_.changelog)
        writer.endObject()
    }
}
