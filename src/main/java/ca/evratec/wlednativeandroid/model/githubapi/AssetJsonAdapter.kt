/*
 * Converts `Asset` values to and from JSON objects with snake_case keys, using Moshi's streaming
 * reader and writer. `fromJson` matches each key against a prebuilt option table and hands each
 * value to a type-specific adapter that is taken from the `Moshi` instance once, at construction.
 * It collects the results in local nullable variables and builds the `Asset` only after the object
 * closes. Every field except `label` must be present and non-null, otherwise a Moshi exception is
 * thrown. `toJson` writes the same thirteen keys back in one fixed order.
 */
package ca.evratec.wlednativeandroid.model.githubapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION")
class AssetJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Asset>() {
    /**
     * The position of each name here is the index that `selectName` returns, and the `when`
     * branches in `fromJson` depend on those positions. Inserting or reordering a name would shift
     * every later branch; for example, "size" must stay at index 8.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "url",
            "id",
            "node_id",
            "name",
            "label",
            "uploader",
            "content_type",
            "state",
            "size",
            "download_count",
            "created_at",
            "updated_at",
            "browser_download_url",
        )

    /**
     * This one adapter serves every non-null string field, not only url. The trailing name is just
     * what is passed to Moshi when the adapter is requested.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "url")

    /**
     * This adapter is shared by `id` and `download_count`.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter<Int>(Int::class.javaPrimitiveType!!, emptySet(), "id")

    /**
     * `label` is the only field read through this adapter, so a JSON null for it is kept as null
     * instead of throwing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "label")

    private val uploaderAdapter: JsonAdapter<Uploader> = moshi.adapter(Uploader::class.java, emptySet(), "uploader")

    /**
     * `size` gets its own `Long` adapter, so byte counts beyond the `Int` range still fit.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "size")

    override fun toString(): String =
        buildString(27) {
            append("GeneratedJsonAdapter(").append("Asset").append(')')
        }

    override fun fromJson(reader: JsonReader): Asset {
        // Each field starts as null, so a null after the loop means the key never appeared. For
        // `label`, an absent key and an explicit null both end as null.
        var url: String? = null
        var id: Int? = null
        var nodeId: String? = null
        var name: String? = null
        var label: String? = null
        var uploader: Uploader? = null
        var contentType: String? = null
        var state: String? = null
        var size: Long? = null
        var downloadCount: Int? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        var browserDownloadUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unrecognised key yields -1. Both its name and its value must be skipped
                    // so the reader lands on the next key, which lets extra fields pass without
                    // error.
                    reader.skipName()
                    reader.skipValue()
                }

                // A JSON null for a required key fails here, at once, separately from the
                // missing-key check below. If a key appears twice, the later value overwrites the
                // earlier one.
                0 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
                1 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                2 -> nodeId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nodeId", "node_id", reader)

                3 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)

                // No null check here, because `label` is optional in `Asset`.
                4 -> label = nullableStringAdapter.fromJson(reader)

                5 -> uploader = uploaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uploader", "uploader", reader)

                6 ->
                    contentType =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("contentType", "content_type", reader)

                7 -> state = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state", "state", reader)

                8 -> size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size", reader)

                9 ->
                    downloadCount =
                        intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("downloadCount", "download_count", reader)

                10 ->
                    createdAt =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt", "created_at", reader)

                11 ->
                    updatedAt =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt", "updated_at", reader)

                12 ->
                    browserDownloadUrl =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("browserDownloadUrl", "browser_download_url", reader)
            }
        }
        reader.endObject()
        // Any required variable still null at this point means its key was absent; for example, an
        // object without "state" throws `missingProperty` naming both `state` and its JSON key.
        return Asset(
            url = url ?: throw Util.missingProperty("url", "url", reader),
            id = id ?: throw Util.missingProperty("id", "id", reader),
            nodeId = nodeId ?: throw Util.missingProperty("nodeId", "node_id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            label = label,
            uploader = uploader ?: throw Util.missingProperty("uploader", "uploader", reader),
            contentType = contentType ?: throw Util.missingProperty("contentType", "content_type", reader),
            state = state ?: throw Util.missingProperty("state", "state", reader),
            size = size ?: throw Util.missingProperty("size", "size", reader),
            downloadCount =
                downloadCount
                    ?: throw Util.missingProperty("downloadCount", "download_count", reader),
            createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
            updatedAt = updatedAt ?: throw Util.missingProperty("updatedAt", "updated_at", reader),
            browserDownloadUrl =
                browserDownloadUrl
                    ?: throw Util.missingProperty("browserDownloadUrl", "browser_download_url", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: Asset?,
    ) {
        // A null `Asset` is rejected here rather than being written as JSON null, so nullable
        // writes need the wrapper named in the message.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the option table, always all thirteen.
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("node_id")
        stringAdapter.toJson(writer, value_.nodeId)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("label")
        // `label` goes through the nullable adapter so that a null label does not throw while
        // writing.
        nullableStringAdapter.toJson(writer, value_.label)
        writer.name("uploader")
        uploaderAdapter.toJson(writer, value_.uploader)
        writer.name("content_type")
        stringAdapter.toJson(writer, value_.contentType)
        writer.name("state")
        stringAdapter.toJson(writer, value_.state)
        writer.name("size")
        longAdapter.toJson(writer, value_.size)
        writer.name("download_count")
        intAdapter.toJson(writer, value_.downloadCount)
        writer.name("created_at")
        stringAdapter.toJson(writer, value_.createdAt)
        writer.name("updated_at")
        stringAdapter.toJson(writer, value_.updatedAt)
        writer.name("browser_download_url")
        stringAdapter.toJson(writer, value_.browserDownloadUrl)
        writer.endObject()
    }
}
