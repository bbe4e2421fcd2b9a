/*
 * Converts between FileSystem and JSON objects with the short keys "u", "t" and "pmt", each mapped
 * to a nullable Int. While reading, a bitmask records which keys appeared. When all three keys
 * appear, the object is built with the plain constructor; otherwise a reflected constructor lets
 * FileSystem fill the absent properties with its Kotlin defaults. Writing emits all three keys,
 * null values included.
 */
package ca.evratec.wlednativeandroid.model.wledapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FileSystemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FileSystem>() {
  private val options: JsonReader.Options = JsonReader.Options.of("u", "t", "pmt")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "spaceUsed")

  @Volatile
  private var constructorRef: Constructor<FileSystem>? = null

  override fun toString(): String {
    val builder = StringBuilder(32)
    builder.append("GeneratedJsonAdapter(").append("FileSystem").append(')')
    return builder.toString()
  }

  override fun fromJson(reader: JsonReader): FileSystem {
    var spaceUsed: Int? = null
    var spaceTotal: Int? = null
    var presetLastModification: Int? = null
    // Starts with every bit set, and each key read clears its bit: 1 for u, 2 for t, 4 for pmt. An
    // explicit JSON null still clears the bit, so null is passed rather than the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            spaceUsed = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 1.inv()
        }
        1 -> {
            spaceTotal = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 2.inv()
        }
        2 -> {
            presetLastModification = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 4.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three properties were present: use the primary constructor directly
    if (mask0 == 7.inv()) {
      return FileSystem(
          spaceUsed = spaceUsed,
          spaceTotal = spaceTotal,
          presetLastModification = presetLastModification
      )
    }
    // For example, reading only u and t gives mask0 = ~3, not ~7, so this path runs with bit 4
    // set, which tells the constructor to default presetLastModification. The lookup is cached in
    // the volatile field, and concurrent first calls may each store the same constructor.
    var localConstructor = constructorRef
    if (localConstructor == null) {
      localConstructor = FileSystem::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    return localConstructor.newInstance(
        spaceUsed,
        spaceTotal,
        presetLastModification,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: FileSystem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("u")
    nullableIntAdapter.toJson(writer, value_.spaceUsed)
    writer.name("t")
    nullableIntAdapter.toJson(writer, value_.spaceTotal)
    writer.name("pmt")
    nullableIntAdapter.toJson(writer, value_.presetLastModification)
    writer.endObject()
  }
}
