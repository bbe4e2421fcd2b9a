/*
 * Converts GitHub-style author JSON objects to and from `Author` values using Moshi's streaming
 * reader and writer. `fromJson` matches each key against a fixed name table and hands the value to
 * a shared String, Int or Boolean adapter. It keeps the results in nullable locals and builds the
 * `Author` only once the object has been fully read, failing if any of the eighteen keys is absent
 * or null. `toJson` writes the same eighteen keys back in table order. The three adapters are
 * resolved once, when the adapter is constructed, and reused on every call.
 */
package ca.evratec.wlednativeandroid.model.githubapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AuthorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Author>() {
    /**
     * `selectName` returns a key's position in this list, and the `when` branches in `fromJson`
     * depend on those positions (for example "html_url" is 6 and "site_admin" is 17). Inserting or
     * reordering a name here shifts every later index, so the branches must be renumbered to
     * match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("login", "id",
            "node_id", "avatar_url", "gravatar_id", "url", "html_url", "followers_url",
            "following_url", "gists_url", "starred_url", "subscriptions_url",
            "organizations_url", "repos_url", "events_url", "received_events_url", "type",
            "site_admin")

    /**
     * This single String adapter decodes and encodes all sixteen string fields; only `id` and
     * `site_admin` use other adapters.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "login")

    /**
     * `id` is the only integer field, so this adapter is used once per object in each direction.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
            "id")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "siteAdmin")

    /**
     * A capacity of 28 is exactly the length of "GeneratedJsonAdapter(Author)": 21 + 6 + 1
     * characters.
     */
    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Author").append(')')
    }

    /**
     * Reads one JSON object. Keys may arrive in any order and unknown keys are skipped. The result
     * is built only after the closing brace, so a missing key cannot be detected until the whole
     * object has been consumed.
     */
    override fun fromJson(reader: JsonReader): Author {
        // Every local starts as null, so after the loop null means "key never seen". An explicit
        // JSON null never reaches these locals, because it throws during the loop.
        var login: String? = null
        var id: Int? = null
        var nodeId: String? = null
        var avatarUrl: String? = null
        var gravatarId: String? = null
        var url: String? = null
        var htmlUrl: String? = null
        var followersUrl: String? = null
        var followingUrl: String? = null
        var gistsUrl: String? = null
        var starredUrl: String? = null
        var subscriptionsUrl: String? = null
        var organizationsUrl: String? = null
        var reposUrl: String? = null
        var eventsUrl: String? = null
        var receivedEventsUrl: String? = null
        var type: String? = null
        var siteAdmin: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice is read twice, and the later value overwrites the earlier
            // one without error.
            when (reader.selectName(options)) {
                // A JSON null for a present key is rejected at once with `unexpectedNull`. It is
                // given both the Kotlin property name and the JSON key, so the error can name
                // either.
                0 -> login = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("login", "login", reader)
                1 -> id = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("id", "id", reader)
                2 -> nodeId = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("nodeId", "node_id", reader)
                3 -> avatarUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("avatarUrl", "avatar_url", reader)
                4 -> gravatarId = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("gravatarId", "gravatar_id", reader)
                5 -> url = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("url", "url", reader)
                6 -> htmlUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("htmlUrl", "html_url", reader)
                7 -> followersUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("followersUrl", "followers_url", reader)
                8 -> followingUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("followingUrl", "following_url", reader)
                9 -> gistsUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("gistsUrl", "gists_url", reader)
                10 -> starredUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("starredUrl", "starred_url", reader)
                11 -> subscriptionsUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("subscriptionsUrl", "subscriptions_url", reader)
                12 -> organizationsUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("organizationsUrl", "organizations_url", reader)
                13 -> reposUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("reposUrl", "repos_url", reader)
                14 -> eventsUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("eventsUrl", "events_url", reader)
                15 -> receivedEventsUrl = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("receivedEventsUrl", "received_events_url",
                                reader)
                16 -> type = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("type", "type", reader)
                17 -> siteAdmin = booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("siteAdmin", "site_admin", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // `skipName` alone leaves the value unread. Skipping the value too moves the
                    // reader past it before the next `hasNext`, whether that value is a scalar, an
                    // array or a nested object.
                    reader.skipValue()
                }
            }
        }
        // Closing the object here keeps the reader positioned after it even when a
        // missing-property error is thrown below.
        reader.endObject()
        // The arguments are checked in order, so the first absent key is the one reported. For
        // example, an object lacking both "id" and "type" fails on "id".
        return Author(
                login = login ?: throw Util.missingProperty("login", "login", reader),
                id = id ?: throw Util.missingProperty("id", "id", reader),
                nodeId = nodeId ?: throw Util.missingProperty("nodeId", "node_id", reader),
                avatarUrl = avatarUrl ?: throw Util.missingProperty("avatarUrl", "avatar_url", reader),
                gravatarId = gravatarId ?: throw Util.missingProperty("gravatarId", "gravatar_id",
                        reader),
                url = url ?: throw Util.missingProperty("url", "url", reader),
                htmlUrl = htmlUrl ?: throw Util.missingProperty("htmlUrl", "html_url", reader),
                followersUrl = followersUrl ?: throw Util.missingProperty("followersUrl",
                        "followers_url", reader),
                followingUrl = followingUrl ?: throw Util.missingProperty("followingUrl",
                        "following_url", reader),
                gistsUrl = gistsUrl ?: throw Util.missingProperty("gistsUrl", "gists_url", reader),
                starredUrl = starredUrl ?: throw Util.missingProperty("starredUrl", "starred_url",
                        reader),
                subscriptionsUrl = subscriptionsUrl ?: throw Util.missingProperty("subscriptionsUrl",
                        "subscriptions_url", reader),
                organizationsUrl = organizationsUrl ?: throw Util.missingProperty("organizationsUrl",
                        "organizations_url", reader),
                reposUrl = reposUrl ?: throw Util.missingProperty("reposUrl", "repos_url", reader),
                eventsUrl = eventsUrl ?: throw Util.missingProperty("eventsUrl", "events_url",
                        reader),
                receivedEventsUrl = receivedEventsUrl ?: throw
                        Util.missingProperty("receivedEventsUrl", "received_events_url", reader),
                type = type ?: throw Util.missingProperty("type", "type", reader),
                siteAdmin = siteAdmin ?: throw Util.missingProperty("siteAdmin", "site_admin",
                        reader)
        )
    }

    /**
     * Writes every field unconditionally. Because `Author`'s properties are passed straight to
     * non-null adapters, no key is ever omitted from the output.
     */
    override fun toJson(writer: JsonWriter, value_: Author?) {
        // This adapter does not handle null itself. Callers that need to write a nullable `Author`
        // have to wrap it with `nullSafe()`, as the exception message says.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written with the same snake_case names and in the same order as the options
        // table, so the output of `toJson` can be read back by `fromJson`.
        writer.beginObject()
        writer.name("login")
        stringAdapter.toJson(writer, value_.login)
        writer.name("id")
        // The Int adapter writes `id` as a JSON number, not a string.
        intAdapter.toJson(writer, value_.id)
        writer.name("node_id")
        stringAdapter.toJson(writer, value_.nodeId)
        writer.name("avatar_url")
        stringAdapter.toJson(writer, value_.avatarUrl)
        writer.name("gravatar_id")
        stringAdapter.toJson(writer, value_.gravatarId)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("html_url")
        stringAdapter.toJson(writer, value_.htmlUrl)
        writer.name("followers_url")
        stringAdapter.toJson(writer, value_.followersUrl)
        writer.name("following_url")
        stringAdapter.toJson(writer, value_.followingUrl)
        writer.name("gists_url")
        stringAdapter.toJson(writer, value_.gistsUrl)
        writer.name("starred_url")
        stringAdapter.toJson(writer, value_.starredUrl)
        writer.name("subscriptions_url")
        stringAdapter.toJson(writer, value_.subscriptionsUrl)
        writer.name("organizations_url")
        stringAdapter.toJson(writer, value_.organizationsUrl)
        writer.name("repos_url")
        stringAdapter.toJson(writer, value_.reposUrl)
        writer.name("events_url")
        stringAdapter.toJson(writer, value_.eventsUrl)
        writer.name("received_events_url")
        stringAdapter.toJson(writer, value_.receivedEventsUrl)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("site_admin")
        // `site_admin` is the only boolean field, and it is written as a JSON true or false
        // literal.
        booleanAdapter.toJson(writer, value_.siteAdmin)
        // Closing the object is required before the writer accepts another top-level value or is
        // flushed as complete.
        writer.endObject()
    }
}
