/*
 * Converts JsonPost to and from a JSON object with the keys "on", "bri" and "v". fromJson reads
 * the object once, fills locals through the per-field adapters, and clears one bit of mask0 for
 * each key it meets. It then builds JsonPost directly when every key was present, or through
 * Kotlin's default-argument constructor otherwise. That constructor is looked up by reflection on
 * the first miss and kept in constructorRef. toJson writes all three keys in a fixed order.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/*
 * Moshi JsonAdapter for JsonPost, used in WLED's JSON API communication.
 */
class JsonPostJsonAdapter(
    moshi: Moshi
) : JsonAdapter<JsonPost>() {

    /**
     * The order here must match the when branches in fromJson: selectName returns 0 for "on", 1
     * for "bri", 2 for "v" and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "on", "bri", "v")

    private val isOnAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, setOf(), "isOn")
    private val brightnessAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, setOf(), "brightness")
    private val verboseAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, setOf(), "verbose")

    override fun fromJson(reader: JsonReader): JsonPost {
        var isOn: Boolean? = null
        var brightness: Int? = null
        var verbose: Boolean? = false
        // Every bit starts set, and a set bit marks a parameter that should take its declared
        // default. A key that appears twice overwrites the local, and its bit stays cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    isOn = isOnAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    brightness = brightnessAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    // An explicit "v": null throws because verbose is non-null, while a null for
                    // "on" or "bri" is accepted.
                    verbose = verboseAdapter.fromJson(reader) ?: throw Util.unexpectedNull("verbose", "v", reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
            }
        }
        reader.endObject()
        // The direct call runs only when bits 0 to 2 were all cleared, as for
        // {"on":true,"bri":128,"v":false}. {"on":true} leaves 0xFFFFFFFE, so brightness and
        // verbose fall back to defaults through the reflective path.
        return if (mask0 == 0xFFFFFFF8.toInt()) {
            JsonPost(
                isOn = isOn,
                brightness = brightness,
                verbose = verbose!!)
        } else {
            val localConstructor: Constructor<JsonPost> = this.constructorRef ?:
            JsonPost::class.java.getDeclaredConstructor(
                Boolean::class.javaObjectType,
                Int::class.javaObjectType,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            localConstructor.newInstance(
                isOn,
                brightness,
                verbose,
                mask0,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: JsonPost?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("on")
        isOnAdapter.toJson(writer, value_.isOn)
        writer.name("bri")
        brightnessAdapter.toJson(writer, value_.brightness)
        writer.name("v")
        verboseAdapter.toJson(writer, value_.verbose)
        writer.endObject()
    }

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("JsonPost").append(')') }

    @Volatile
    private var constructorRef: Constructor<JsonPost>? = null
}
