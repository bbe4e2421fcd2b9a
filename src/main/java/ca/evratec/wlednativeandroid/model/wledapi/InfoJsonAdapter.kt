/*
 * A Moshi adapter that turns a JSON object into Info and back. fromJson reads keys into locals and
 * records in a bit mask which ones appeared. When all six appeared it calls the primary
 * constructor; otherwise it calls Kotlin's defaults constructor, which it finds by reflection once
 * and caches in constructorRef. toJson writes the six keys in a fixed order.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/*
 * Moshi JsonAdapter for Info, used in WLED's JSON API communication.
 */
class InfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Info>() {

    /**
     * selectName returns the position in this list, so the order must match the when branches in
     * fromJson: ver is 0 and name is 5.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ver", "arch", "leds", "brand", "mac", "name")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, setOf(), "version")
    private val nullableLedsAdapter: JsonAdapter<Leds?> = moshi.adapter(Leds::class.java, setOf(), "leds")

    override fun fromJson(reader: JsonReader): Info {
        var version: String? = null
        var platformName: String? = null
        var leds: Leds? = null
        var brand: String? = null
        var macAddress: String? = null
        var name: String? = null
        // Every bit starts set. Reading key n clears bit n, so a bit that is still set means that
        // parameter takes its default. Example: {"ver":"1.0","name":"x"} clears bits 0 and 5,
        // which leaves 0xFFFFFFDE.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes nested objects and arrays whole, so unknown members of
                    // any shape are passed over.
                    reader.skipValue()
                }
                0 -> {
                    version = nullableStringAdapter.fromJson(reader)
                    // An explicit null also clears the bit. The value passed is then null, which
                    // is the same as the default here.
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    platformName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    leds = nullableLedsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    brand = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    macAddress = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFDF.toInt()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFC0 has only its low six bits clear, which means every key was present.
        return if (mask0 == 0xFFFFFFC0.toInt()) {
            Info(
                version = version,
                platformName = platformName,
                leds = leds,
                brand = brand,
                macAddress = macAddress,
                name = name)
        } else {
            // The defaults constructor takes the six values, the mask and a marker. It is looked
            // up the first time a key is missing.
            val localConstructor: Constructor<Info> = this.constructorRef ?:
            Info::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Leds::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Each bit still set makes Kotlin use that parameter's default. In the example,
            // platformName, leds, brand and macAddress become null. The trailing null fills the
            // marker slot.
            localConstructor.newInstance(
                version,
                platformName,
                leds,
                brand,
                macAddress,
                name,
                mask0,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: Info?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ver")
        // A null value is written or dropped according to the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.version)
        writer.name("arch")
        nullableStringAdapter.toJson(writer, value_.platformName)
        writer.name("leds")
        nullableLedsAdapter.toJson(writer, value_.leds)
        writer.name("brand")
        nullableStringAdapter.toJson(writer, value_.brand)
        writer.name("mac")
        nullableStringAdapter.toJson(writer, value_.macAddress)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }

    /**
     * 26 is the length of "GeneratedJsonAdapter(Info)".
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Info").append(')') }

    /**
     * The field is volatile so a constructor stored by one thread is seen by others. Two threads
     * that race only repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Info>? = null
}
