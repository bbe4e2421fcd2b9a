/*
 * Converts the object holding the "Battery level" and "Battery voltage" keys to and from UserMods
 * with Moshi. fromJson marks each key it sees in a bit mask and builds UserMods directly when both
 * keys are present, otherwise through the cached default-arguments constructor. toJson always
 * writes both keys.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class UserModsJsonAdapter(moshi: Moshi) : JsonAdapter<UserMods>() {
    /**
     * These keys contain spaces and must match exactly; a key's position here is its branch number
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Battery level", "Battery voltage")
    /**
     * Both keys share one List<Any> adapter, whose elements go through Moshi's Object adapter, so
     * numbers come back as Double.
     */
    private val nullableListOfAnyAdapter: JsonAdapter<List<Any>?> = moshi.adapter<List<Any>?>(
        Types.newParameterizedType(List::class.java, Any::class.java), emptySet(), "batteryLevel")

    @Volatile
    private var constructorRef: Constructor<UserMods>? = null

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("UserMods").append(')')
    }

    override fun fromJson(reader: JsonReader): UserMods {
        var batteryLevel: List<Any>? = null
        var batteryVoltage: List<Any>? = null
        // Bits 0 and 1 track the two keys; a key read with a null value still clears its bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    batteryLevel = nullableListOfAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    batteryVoltage = nullableListOfAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
            }
        }
        reader.endObject()
        // With only "Battery level" present the mask is 0xfffffffd, so bit 1 stays set and
        // batteryVoltage takes its default through the reflective constructor.
        if (mask0 == 0xfffffffc.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return UserMods(
                    batteryLevel = batteryLevel,
                    batteryVoltage = batteryVoltage
            )
        } else {
            // Parameters are the two lists, the default mask and a DefaultConstructorMarker; the
            // lookup runs once and is then reused.
            @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<UserMods> =
                    this.constructorRef ?:
                    UserMods::class.java.getDeclaredConstructor(java.util.List::class.java,
                            java.util.List::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER)
                            .also { this.constructorRef = it }
            return localConstructor.newInstance(batteryLevel,
                    batteryVoltage,
                    mask0,
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value: UserMods?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Battery level")
        nullableListOfAnyAdapter.toJson(writer, value.batteryLevel)
        writer.name("Battery voltage")
        nullableListOfAnyAdapter.toJson(writer, value.batteryVoltage)
        writer.endObject()
    }
}
