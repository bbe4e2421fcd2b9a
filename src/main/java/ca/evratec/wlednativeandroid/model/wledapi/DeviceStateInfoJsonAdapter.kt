/*
 * Converts between JSON objects and DeviceStateInfo with Moshi, handing the nested "state" and
 * "info" values to adapters taken from the Moshi instance at construction. Reading walks the
 * object's keys once and keeps the last value seen for each key. The result is built only after
 * the object closes, so both keys must be present and non-null. Writing emits both keys in a fixed
 * order.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceStateInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceStateInfo>() {
  /**
   * The order here is what selectName returns, so 0 means state and 1 means info; reordering these
   * names would swap the branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("state",
      "info")

  private val stateAdapter: JsonAdapter<State> = moshi.adapter(State::class.java, emptySet(),
      "state")

  private val infoAdapter: JsonAdapter<Info> = moshi.adapter(Info::class.java, emptySet(), "info")

  override fun toString(): String {
    val builder = StringBuilder(37)
    builder.append("GeneratedJsonAdapter(").append("DeviceStateInfo").append(')')
    return builder.toString()
  }

  override fun fromJson(reader: JsonReader): DeviceStateInfo {
    var state: State? = null
    var info: Info? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            val value_ = stateAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("state", "state", reader)
            state = value_
        }
        1 -> {
            val value_ = infoAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("info", "info", reader)
            info = value_
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the input reaches this point as null and raises missingProperty. An
    // explicit JSON null fails earlier, through unexpectedNull.
    return DeviceStateInfo(
        state = state ?: throw Util.missingProperty("state", "state", reader),
        info = info ?: throw Util.missingProperty("info", "info", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DeviceStateInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("state")
    stateAdapter.toJson(writer, value_.state)
    writer.name("info")
    infoAdapter.toJson(writer, value_.info)
    writer.endObject()
  }
}
