/*
 * Converts WLED state JSON to and from State with Moshi, one key per property. fromJson reads keys
 * in any order and passes each value to a delegate adapter for its type. A bit mask records which
 * keys were present, and State is then built directly or through Kotlin's default-arguments
 * constructor, so absent keys get the class defaults. toJson writes the same nine keys back in a
 * fixed order.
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
class StateJsonAdapter(moshi: Moshi) : JsonAdapter<State>() {
    /**
     * selectName returns a key's position in this list, so the order here must match the numbered
     * branches in fromJson; keys match exactly, case included.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("on", "bri", "transition", "ps", "pl", "nl", "lor",
            "mainseg", "seg")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isOn")
    /**
     * One Int adapter is shared by all six integer keys: bri, transition, ps, pl, lor and mainseg.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "brightness")
    private val nullableNightlightAdapter: JsonAdapter<Nightlight?> = moshi.adapter(Nightlight::class.java, emptySet(), "nightlight")
    private val nullableListOfSegmentAdapter: JsonAdapter<List<Segment>?> = moshi.adapter(Types.newParameterizedType(List::class.java, Segment::class.java), emptySet(), "segment")

    @Volatile
    private var constructorRef: Constructor<State>? = null

    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("State").append(')')
    }

    override fun fromJson(reader: JsonReader): State {
        var isOn: Boolean? = null
        var brightness: Int? = null
        var transition: Int? = null
        var selectedPresetId: Int? = null
        var selectedPlaylistId: Int? = null
        var nightlight: Nightlight? = null
        var liveDataOverride: Int? = null
        var mainSegment: Int? = null
        var segment: List<Segment>? = null
        // Bit i stands for the i-th key in options; it starts set and is cleared when that key is
        // read, so set bits left after the loop mark absent keys.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // A key not in options is skipped together with its whole value, nested
                    // objects included.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    isOn = nullableBooleanAdapter.fromJson(reader)
                    // The bit is cleared even for a JSON null, so an explicit null reaches State
                    // as null rather than as the default.
                    mask0 = mask0 and 0x1.inv()
                }

                1 -> {
                    brightness = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }

                2 -> {
                    transition = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }

                3 -> {
                    selectedPresetId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }

                4 -> {
                    selectedPlaylistId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }

                5 -> {
                    nightlight = nullableNightlightAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }

                6 -> {
                    liveDataOverride = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }

                7 -> {
                    mainSegment = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }

                8 -> {
                    segment = nullableListOfSegmentAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
            }
        }
        reader.endObject()
        // Only when all nine low bits are clear is every key present. For {"on":true,"bri":128}
        // the mask is -1 & ~0x1 & ~0x2 = 0xfffffffc, so the else branch runs.
        if (mask0 == 0xfffffe00.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return State(
                    isOn = isOn,
                    brightness = brightness,
                    transition = transition,
                    selectedPresetId = selectedPresetId,
                    selectedPlaylistId = selectedPlaylistId,
                    nightlight = nightlight,
                    liveDataOverride = liveDataOverride,
                    mainSegment = mainSegment,
                    segment = segment
            )
        } else {
            // Kotlin's synthetic constructor takes the nine values, an int whose set bits select
            // defaults, and a DefaultConstructorMarker.
            @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<State> =
                    this.constructorRef ?:
                    State::class.java.getDeclaredConstructor(java.lang.Boolean::class.java,
                            java.lang.Integer::class.java, java.lang.Integer::class.java,
                            java.lang.Integer::class.java, java.lang.Integer::class.java,
                            Nightlight::class.java, java.lang.Integer::class.java,
                            java.lang.Integer::class.java, List::class.java, Integer.TYPE,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Nulls passed for absent keys are ignored, because their set bits in mask0 make the
            // constructor use State's defaults; the trailing null fills the marker parameter.
            return localConstructor.newInstance(isOn,
                    brightness,
                    transition,
                    selectedPresetId,
                    selectedPlaylistId,
                    nightlight,
                    liveDataOverride,
                    mainSegment,
                    segment,
                    mask0,
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value: State?) {
        if (value == null) {
            // Only a non-null State can be written; a caller needs a nullSafe() wrapper to write
            // null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All nine keys are written every time in options order; a null property still gets its
        // name, and Moshi drops the pair unless the writer serializes nulls.
        writer.beginObject()
        writer.name("on")
        nullableBooleanAdapter.toJson(writer, value.isOn)
        writer.name("bri")
        nullableIntAdapter.toJson(writer, value.brightness)
        writer.name("transition")
        nullableIntAdapter.toJson(writer, value.transition)
        writer.name("ps")
        nullableIntAdapter.toJson(writer, value.selectedPresetId)
        writer.name("pl")
        nullableIntAdapter.toJson(writer, value.selectedPlaylistId)
        writer.name("nl")
        nullableNightlightAdapter.toJson(writer, value.nightlight)
        writer.name("lor")
        nullableIntAdapter.toJson(writer, value.liveDataOverride)
        writer.name("mainseg")
        nullableIntAdapter.toJson(writer, value.mainSegment)
        writer.name("seg")
        nullableListOfSegmentAdapter.toJson(writer, value.segment)
        writer.endObject()
    }
}
