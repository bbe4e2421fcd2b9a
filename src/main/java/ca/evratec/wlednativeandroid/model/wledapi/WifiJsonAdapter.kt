/*
 * Converts Wi-Fi status JSON to and from Wifi objects through Moshi. fromJson reads five known
 * keys with delegate adapters, skips any other key, and records in a bitmask which keys appeared.
 * When all five appeared it calls the plain constructor. Otherwise it passes the mask to a
 * constructor found by reflection, so the absent properties take their defaults. toJson writes the
 * same five keys in a fixed order.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WifiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Wifi>() {
    /**
     * The position of each name here is the index that selectName returns below, so the order must
     * match the when branches. The key "ap" fills isApMode.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("bssid", "rssi", "signal", "channel", "ap")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "bssid")
    private val intNullAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "rssi")
    private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isApMode")

    /**
     * The reflective lookup runs once and the result is reused. Volatile makes the stored
     * reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<Wifi>? = null

    override fun fromJson(reader: JsonReader): Wifi {
        var bssid: String? = null
        var rssi: Int? = null
        var signal: Int? = null
        var channel: Int? = null
        var isApMode: Boolean? = null
        // Each cleared bit marks a property that was present in the JSON
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // Each branch clears its own bit. A result of -1 means the key is not in options, so
            // its name and value are skipped.
            when (reader.selectName(options)) {
                0 -> {bssid = stringAdapter.fromJson(reader)
                    mask = mask and (-1 - 0x1)}
                1 -> {rssi = intNullAdapter.fromJson(reader)
                    mask = mask and (-1 - 0x2)}
                2 -> {signal = intNullAdapter.fromJson(reader)
                    mask = mask and (-1 - 0x4)}
                3 -> {channel = intNullAdapter.fromJson(reader)
                    mask = mask and (-1 - 0x8)}
                4 -> {isApMode = booleanAdapter.fromJson(reader)
                    mask = mask and (-1 - 0x10)}
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // All five bits cleared gives -1 - 31 = -32.
        if (mask == -32) {
            return Wifi(bssid, rssi, signal, channel, isApMode)
        }

        // Missing properties fall back to their defaults through the synthetic constructor
        val constructor = this.constructorRef ?: Wifi::class.java.getDeclaredConstructor(
            String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
            Int::class.javaObjectType, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
        // Example: if only bssid and rssi appeared, the mask is -4. Bits 0x4, 0x8 and 0x10 stay
        // set, so signal, channel and isApMode get their defaults.
        return constructor.newInstance(bssid, rssi, signal, channel, isApMode, mask, null)
    }

    override fun toJson(writer: JsonWriter, value_: Wifi?) {
        // A null Wifi is rejected here rather than written as JSON null.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("bssid"); stringAdapter.toJson(writer, value_.bssid)
        writer.name("rssi"); intNullAdapter.toJson(writer, value_.rssi)
        writer.name("signal"); intNullAdapter.toJson(writer, value_.signal)
        writer.name("channel"); intNullAdapter.toJson(writer, value_.channel)
        // isApMode is written back under the same "ap" key that fromJson reads.
        writer.name("ap"); booleanAdapter.toJson(writer, value_.isApMode)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Wifi)"
}
