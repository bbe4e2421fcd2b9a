/*
 * Reads and writes a Release as a JSON object with snake_case keys, handing each value to a Moshi
 * adapter that is looked up once when the adapter is built. fromJson matches each key to a
 * position in a fixed name table, keeps the decoded value in a local variable and skips keys it
 * does not know. After the object closes, it builds the Release and fails if any of the eighteen
 * required keys never appeared. Those required keys also reject an explicit JSON null, while
 * reactions and mentions_count accept null or may be left out. toJson writes all twenty keys in
 * the same order as the name table.
 */
package ca.evratec.wlednativeandroid.model.githubapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION")
class ReleaseJsonAdapter(moshi: Moshi) : JsonAdapter<Release>() {
    /**
     * selectName returns the position of a key in this list, and the when branches in fromJson
     * depend on that exact order. For example, "id" is at position 4 and "mentions_count" at 19,
     * so inserting a name here moves every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "url", "assets_url", "upload_url", "html_url", "id", "author", "node_id", "tag_name",
        "target_commitish", "name", "draft", "prerelease", "created_at", "published_at", "assets",
        "tarball_url", "zipball_url", "body", "reactions", "mentions_count"
    )
    /**
     * This one adapter decodes and encodes every string field. The name passed in only labels
     * error messages.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "url")
    /**
     * Int::class.java is the primitive int type, which is used for the required id.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "id")
    private val authorAdapter: JsonAdapter<Author> =
        moshi.adapter(Author::class.java, emptySet(), "author")
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "draft")
    /**
     * The parameterized List<Asset> type lets Moshi build a list adapter that decodes each element
     * with the Asset adapter.
     */
    private val listOfAssetAdapter: JsonAdapter<List<Asset>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Asset::class.java), emptySet(), "assets")
    private val nullableReactionsAdapter: JsonAdapter<Reactions?> =
        moshi.adapter(Reactions::class.java, emptySet(), "reactions")
    /**
     * javaObjectType is the boxed Integer, so this adapter can carry the null that mentions_count
     * allows.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "mentionsCount")

    /**
     * Only a label for logs and debugging; it does not change how data is parsed.
     */
    override fun toString(): String = "GeneratedJsonAdapter(Release)"

    override fun fromJson(reader: JsonReader): Release {
        // Each local stays null until its key is read, so null here means "not seen yet" rather
        // than a JSON null.
        var url: String? = null
        var assetsUrl: String? = null
        var uploadUrl: String? = null
        var htmlUrl: String? = null
        var id: Int? = null
        var author: Author? = null
        var nodeId: String? = null
        var tagName: String? = null
        var targetCommitish: String? = null
        var name: String? = null
        var draft: Boolean? = null
        var prerelease: Boolean? = null
        var createdAt: String? = null
        var publishedAt: String? = null
        var assets: List<Asset>? = null
        var tarballUrl: String? = null
        var zipballUrl: String? = null
        var body: String? = null
        var reactions: Reactions? = null
        var mentionsCount: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later value overwrites the earlier one, because each
            // branch just reassigns its local.
            when (reader.selectName(options)) {
                // An explicit null for a required key fails right away, and the message names both
                // the Kotlin property and the JSON key.
                0 -> url = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("url", "url", reader)

                1 -> assetsUrl = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("assetsUrl", "assets_url", reader)

                2 -> uploadUrl = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("uploadUrl", "upload_url", reader)

                3 -> htmlUrl = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("htmlUrl", "html_url", reader)

                4 -> id = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)

                5 -> author = authorAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("author", "author", reader)

                6 -> nodeId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("nodeId", "node_id", reader)

                7 -> tagName = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tagName", "tag_name", reader)

                8 -> targetCommitish = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("targetCommitish", "target_commitish", reader)

                9 -> name = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "name", reader)

                10 -> draft = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("draft", "draft", reader)

                11 -> prerelease = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("prerelease", "prerelease", reader)

                12 -> createdAt = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("createdAt", "created_at", reader)

                13 -> publishedAt = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("publishedAt", "published_at", reader)

                14 -> assets = listOfAssetAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("assets", "assets", reader)

                15 -> tarballUrl = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tarballUrl", "tarball_url", reader)

                16 -> zipballUrl = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("zipballUrl", "zipball_url", reader)

                17 -> body = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("body", "body", reader)

                // A JSON null and a missing "reactions" key both leave this null, and neither is
                // treated as an error.
                18 -> reactions = nullableReactionsAdapter.fromJson(reader)

                19 -> mentionsCount = nullableIntAdapter.fromJson(reader)

                -1 -> {
                    // When selectName returns -1 it has not consumed the name, so both the name
                    // and its value must be skipped. For example, an unknown "discussion_url" key
                    // is skipped whole, whether it holds an object or a string.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // This closes the object before any checks for missing properties, so the reader is past
        // the whole release even when construction fails.
        reader.endObject()

        // The required values are checked in argument order, so only the first missing one is
        // reported. For example, a JSON object that lacks both tag_name and body fails on tagName.
        return Release(
            url = url ?: throw Util.missingProperty("url", "url", reader),
            assetsUrl = assetsUrl ?: throw Util.missingProperty("assetsUrl", "assets_url", reader),
            uploadUrl = uploadUrl ?: throw Util.missingProperty("uploadUrl", "upload_url", reader),
            htmlUrl = htmlUrl ?: throw Util.missingProperty("htmlUrl", "html_url", reader),
            id = id ?: throw Util.missingProperty("id", "id", reader),
            author = author ?: throw Util.missingProperty("author", "author", reader),
            nodeId = nodeId ?: throw Util.missingProperty("nodeId", "node_id", reader),
            tagName = tagName ?: throw Util.missingProperty("tagName", "tag_name", reader),
            targetCommitish = targetCommitish ?: throw Util.missingProperty(
                "targetCommitish",
                "target_commitish",
                reader
            ),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            draft = draft ?: throw Util.missingProperty("draft", "draft", reader),
            prerelease = prerelease ?: throw Util.missingProperty("prerelease", "prerelease", reader),
            createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
            publishedAt = publishedAt ?: throw Util.missingProperty("publishedAt", "published_at", reader),
            assets = assets ?: throw Util.missingProperty("assets", "assets", reader),
            tarballUrl = tarballUrl ?: throw Util.missingProperty("tarballUrl", "tarball_url", reader),
            zipballUrl = zipballUrl ?: throw Util.missingProperty("zipballUrl", "zipball_url", reader),
            body = body ?: throw Util.missingProperty("body", "body", reader),
            reactions = reactions,
            mentionsCount = mentionsCount
        )
    }

    /**
     * value_ must be non-null. A null Release is not written as JSON null; instead it throws,
     * unless the caller wraps this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: Release?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the name table. With the writer's serializeNulls
        // off, a null reactions or mentions_count drops both the name and the value. With it on,
        // the writer emits an explicit null.
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("assets_url")
        stringAdapter.toJson(writer, value_.assetsUrl)
        writer.name("upload_url")
        stringAdapter.toJson(writer, value_.uploadUrl)
        writer.name("html_url")
        stringAdapter.toJson(writer, value_.htmlUrl)
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("author")
        authorAdapter.toJson(writer, value_.author)
        writer.name("node_id")
        stringAdapter.toJson(writer, value_.nodeId)
        writer.name("tag_name")
        stringAdapter.toJson(writer, value_.tagName)
        writer.name("target_commitish")
        stringAdapter.toJson(writer, value_.targetCommitish)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("draft")
        booleanAdapter.toJson(writer, value_.draft)
        writer.name("prerelease")
        booleanAdapter.toJson(writer, value_.prerelease)
        writer.name("created_at")
        stringAdapter.toJson(writer, value_.createdAt)
        writer.name("published_at")
        stringAdapter.toJson(writer, value_.publishedAt)
        writer.name("assets")
        listOfAssetAdapter.toJson(writer, value_.assets)
        writer.name("tarball_url")
        stringAdapter.toJson(writer, value_.tarballUrl)
        writer.name("zipball_url")
        stringAdapter.toJson(writer, value_.zipballUrl)
        writer.name("body")
        stringAdapter.toJson(writer, value_.body)
        writer.name("reactions")
        // This uses the nullable adapter, so a null reactions is written as null rather than
        // throwing.
        nullableReactionsAdapter.toJson(writer, value_.reactions)
        writer.name("mentions_count")
        nullableIntAdapter.toJson(writer, value_.mentionsCount)
        // Every required property is always written, so output from this method can be read back
        // by fromJson without a missing-property error.
        writer.endObject()
    }
}
