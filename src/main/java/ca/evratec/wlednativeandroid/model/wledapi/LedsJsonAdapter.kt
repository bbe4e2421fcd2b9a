/*
 * Reads and writes a Leds object as a JSON object keyed "count", "pwr", "fps", "maxpwr" and
 * "maxseg", all nullable integers handled by one shared Int adapter. fromJson records which keys
 * appeared in mask0, one bit per field in options order. It calls the plain constructor when all
 * five appeared and the reflective default-argument constructor otherwise. The reflective
 * constructor is cached in constructorRef after the first miss. toJson emits the five keys in the
 * same order.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/*
 * Moshi JsonAdapter for Leds, used in WLED's JSON API communication.
 */
class LedsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Leds>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "count", "pwr", "fps", "maxpwr", "maxseg")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, setOf(), "count")

    override fun fromJson(reader: JsonReader): Leds {
        var count: Int? = null
        var estimatedPowerUsed: Int? = null
        var fps: Int? = null
        var maxPower: Int? = null
        var maxSegment: Int? = null
        // -1 sets every bit. Bits 0 to 4 are cleared as count, pwr, fps, maxpwr and maxseg are
        // read, and bits above 4 stay set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys outside the options are skipped together with their whole values, including
            // nested objects, so extra fields don't fail the parse.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    count = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    estimatedPowerUsed = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    fps = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    maxPower = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    maxSegment = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFE0 is -1 with the low five bits cleared, which is reached only if every key was
        // seen. For {"count":30,"fps":40}, mask0 ends at 0xFFFFFFFA, so pwr, maxpwr and maxseg
        // take their defaults.
        return if (mask0 == 0xFFFFFFE0.toInt()) {
            Leds(
                count = count,
                estimatedPowerUsed = estimatedPowerUsed,
                fps = fps,
                maxPower = maxPower,
                maxSegment = maxSegment)
        } else {
            // The synthetic constructor takes the five values, then the mask, then a marker passed
            // as null, and parameters whose bit is set ignore the passed value. Two threads may
            // both miss the cache and look it up, which only repeats work.
            val localConstructor: Constructor<Leds> = this.constructorRef ?:
            Leds::class.java.getDeclaredConstructor(
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            localConstructor.newInstance(
                count,
                estimatedPowerUsed,
                fps,
                maxPower,
                maxSegment,
                mask0,
                null)
        }
    }

    /**
     * Null fields are still handed to the writer, and the writer's null-serialization setting
     * decides whether the pair appears.
     */
    override fun toJson(writer: JsonWriter, value_: Leds?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("count")
        nullableIntAdapter.toJson(writer, value_.count)
        writer.name("pwr")
        nullableIntAdapter.toJson(writer, value_.estimatedPowerUsed)
        writer.name("fps")
        nullableIntAdapter.toJson(writer, value_.fps)
        writer.name("maxpwr")
        nullableIntAdapter.toJson(writer, value_.maxPower)
        writer.name("maxseg")
        nullableIntAdapter.toJson(writer, value_.maxSegment)
        writer.endObject()
    }

    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Leds").append(')') }

    @Volatile
    private var constructorRef: Constructor<Leds>? = null
}
