/*
 * Converts a RavewearManifest to and from JSON with Moshi, mapping nine snake_case keys onto
 * constructor arguments. fromJson matches each key by index against the options table and passes
 * its value to a per-type adapter taken from the Moshi instance at construction. It then builds
 * the object directly when "targets" was present, or through a constructor looked up by reflection
 * that takes a bitmask when it was not. That constructor is cached in a volatile field shared by
 * all later calls. toJson writes every property in one fixed order.
 */
package ca.evratec.wlednativeandroid.service.api.ravewear

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RavewearManifestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RavewearManifest>() {
    /**
     * The index of each name here is the branch number in fromJson's when, so reordering these
     * names would send values into the wrong variables.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("version", "target", "url",
            "sha256", "size", "released_at", "min_installed_version", "changelog", "targets")

    /**
     * One adapter serves all five required string keys, since they share the type String.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "version")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "size")

    /**
     * Same String type but declared nullable, so a JSON null for min_installed_version or
     * changelog is stored instead of rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "min_installed_version")

    /**
     * Types.newParameterizedType is needed because a Kotlin class literal such as Map::class
     * carries no type arguments, and the adapter must know that the values are
     * ManifestTargetEntry.
     */
    private val nullableMapOfStringManifestTargetEntryAdapter:
            JsonAdapter<Map<String, ManifestTargetEntry>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            ManifestTargetEntry::class.java), emptySet(), "targets")

    /**
     * Volatile so that a constructor found on one thread is seen by others; two threads may both
     * do the lookup on first use, and each stores an equivalent Constructor.
     */
    @Volatile
    private var constructorRef: Constructor<RavewearManifest>? = null

    override fun toString(): String = buildString(38) {
            append("GeneratedJsonAdapter(").append("RavewearManifest").append(')') }

    /**
     * A required key given an explicit JSON null throws at once via unexpectedNull. A required key
     * that never appears throws missingProperty only after the whole object is read. Unknown keys
     * are skipped.
     */
    override fun fromJson(reader: JsonReader): RavewearManifest {
        var version: String? = null
        var target: String? = null
        var url: String? = null
        var sha256: String? = null
        var size: Long? = null
        var releasedAt: String? = null
        var minInstalledVersion: String? = null
        var changelog: String? = null
        var targets: Map<String, ManifestTargetEntry>? = null
        // Bit 8 stays set while "targets" is absent, so its default value is used.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Both the name and its value must be consumed to keep the reader aligned on
                    // the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                // For example, "version": null fails here, while a missing "version" fails later
                // at construction.
                0 -> version = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("version", "version", reader)
                1 -> target = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("target", "target", reader)
                2 -> url = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("url", "url", reader)
                3 -> sha256 = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("sha256", "sha256", reader)
                4 -> size = this.longAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("size", "size", reader)
                5 -> releasedAt = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("released_at", "released_at", reader)
                // No throw here, so a null value and an absent key both leave this as null.
                6 -> minInstalledVersion = this.nullableStringAdapter.fromJson(reader)
                7 -> changelog = this.nullableStringAdapter.fromJson(reader)
                8 -> {
                    targets = this.nullableMapOfStringManifestTargetEntryAdapter.fromJson(reader)
                    // Clears only bit 8: starting from -1 (all bits set), the mask becomes -257.
                    mask0 = mask0 and (1 shl 8).inv()
                }
            }
        }
        reader.endObject()
        // True only when "targets" was read, even if its value was null. The primary constructor
        // is then used, so an explicit null is kept instead of being replaced by the default.
        if (mask0 == (1 shl 8).inv()) {
            return RavewearManifest(
                version = version ?: throw Util.missingProperty("version", "version", reader),
                target = target ?: throw Util.missingProperty("target", "target", reader),
                url = url ?: throw Util.missingProperty("url", "url", reader),
                sha256 = sha256 ?: throw Util.missingProperty("sha256", "sha256", reader),
                size = size ?: throw Util.missingProperty("size", "size", reader),
                released_at = releasedAt ?: throw Util.missingProperty("released_at",
                        "released_at", reader),
                min_installed_version = minInstalledVersion,
                changelog = changelog,
                targets = targets
            )
        } else {
            // The synthetic default-arguments constructor fills in the missing "targets".
            val localConstructor: Constructor<RavewearManifest> = this.constructorRef
                    ?: RavewearManifest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    Long::class.javaPrimitiveType, String::class.java, String::class.java,
                    String::class.java, Map::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments must follow the parameter order given to getDeclaredConstructor. mask0
            // tells the constructor which defaults to apply, and the trailing null fills the
            // marker parameter.
            return localConstructor.newInstance(
                version ?: throw Util.missingProperty("version", "version", reader),
                target ?: throw Util.missingProperty("target", "target", reader),
                url ?: throw Util.missingProperty("url", "url", reader),
                sha256 ?: throw Util.missingProperty("sha256", "sha256", reader),
                size ?: throw Util.missingProperty("size", "size", reader),
                releasedAt ?: throw Util.missingProperty("released_at", "released_at", reader),
                minInstalledVersion,
                changelog,
                targets,
                mask0,
                null
            )
        }
    }

    /**
     * All nine names are written in a fixed order. Whether null optional values appear in the
     * output depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: RavewearManifest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("version")
        this.stringAdapter.toJson(writer, value_.version)
        writer.name("target")
        this.stringAdapter.toJson(writer, value_.target)
        writer.name("url")
        this.stringAdapter.toJson(writer, value_.url)
        writer.name("sha256")
        this.stringAdapter.toJson(writer, value_.sha256)
        writer.name("size")
        this.longAdapter.toJson(writer, value_.size)
        writer.name("released_at")
        this.stringAdapter.toJson(writer, value_.released_at)
        writer.name("min_installed_version")
        this.nullableStringAdapter.toJson(writer, value_.min_installed_version)
        writer.name("changelog")
        this.nullableStringAdapter.toJson(writer, value_.changelog)
        writer.name("targets")
        this.nullableMapOfStringManifestTargetEntryAdapter.toJson(writer, value_.targets)
        writer.endObject()
    }
}
