/*
 * Maps the Nightlight model to and from a JSON object with the keys "on", "dur", "fade", "mode",
 * "tbri" and "rem". A nullable Boolean adapter handles the two flags and a nullable Int adapter
 * handles the four numbers. fromJson reads each known key into a local, clears that key's bit in
 * mask0, and skips unknown keys. If all six keys were read, the primary constructor is called;
 * otherwise the cached reflective default-argument constructor receives the mask, so absent fields
 * take their defaults. toJson writes the six keys back in options order.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/*
 * Moshi JsonAdapter for Nightlight, used in WLED's JSON API communication.
 */
class NightlightJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Nightlight>() {

    /**
     * A key's position in this list is both the index selectName returns and the bit cleared in
     * fromJson. Adding a key therefore needs a new when branch, a new bit and a new full-mask
     * value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "on", "dur", "fade", "mode", "tbri", "rem")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, setOf(), "isOn")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, setOf(), "duration")

    override fun fromJson(reader: JsonReader): Nightlight {
        var isOn: Boolean? = null
        var duration: Int? = null
        var fade: Boolean? = null
        var mode: Int? = null
        var targetBrightness: Int? = null
        var remainingTime: Int? = null
        // Bit n stays set while options key n is missing. An empty object leaves -1, and
        // Nightlight is then built from defaults alone.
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
                    isOn = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    duration = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    fade = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    mode = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    targetBrightness = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    remainingTime = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFDF.toInt()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFC0 is -1 with bits 0 to 5 cleared. For {"on":true,"dur":30}, only bits 0 and 1
        // are cleared, giving 0xFFFFFFFC, so fade, mode, tbri and rem use defaults.
        return if (mask0 == 0xFFFFFFC0.toInt()) {
            Nightlight(
                isOn = isOn,
                duration = duration,
                fade = fade,
                mode = mode,
                targetBrightness = targetBrightness,
                remainingTime = remainingTime)
        } else {
            val localConstructor: Constructor<Nightlight> = this.constructorRef ?:
            Nightlight::class.java.getDeclaredConstructor(
                Boolean::class.javaObjectType,
                Int::class.javaObjectType,
                Boolean::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The arguments follow the constructor order: six values, the mask, then null for the
            // marker. An explicit JSON null for a key that is present reaches the model as null
            // rather than as the default.
            localConstructor.newInstance(
                isOn,
                duration,
                fade,
                mode,
                targetBrightness,
                remainingTime,
                mask0,
                null)
        }
    }

    /**
     * Unlike fromJson, this method rejects a null Nightlight. Wrapping the adapter with nullSafe
     * handles null at the top level.
     */
    override fun toJson(writer: JsonWriter, value_: Nightlight?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("on")
        nullableBooleanAdapter.toJson(writer, value_.isOn)
        writer.name("dur")
        nullableIntAdapter.toJson(writer, value_.duration)
        writer.name("fade")
        nullableBooleanAdapter.toJson(writer, value_.fade)
        writer.name("mode")
        nullableIntAdapter.toJson(writer, value_.mode)
        writer.name("tbri")
        nullableIntAdapter.toJson(writer, value_.targetBrightness)
        writer.name("rem")
        nullableIntAdapter.toJson(writer, value_.remainingTime)
        writer.endObject()
    }

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("Nightlight").append(')') }

    @Volatile
    private var constructorRef: Constructor<Nightlight>? = null
}
