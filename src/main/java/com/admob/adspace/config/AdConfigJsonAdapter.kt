/*
 * Moshi adapter that reads and writes AdConfig as a JSON object with keys spaces and global. It
 * uses one child adapter per field and skips unknown keys. A bit mask records whether global was
 * present. A fully populated object goes through the plain constructor. Otherwise the cached
 * synthetic defaults constructor fills in the missing default.
 */
package com.admob.adspace.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AdConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AdConfig>() {
  /**
   * Key order sets the indexes that selectName returns, so spaces is 0 and global is 1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("spaces", "global")

  private val listOfAdSpaceConfigAdapter: JsonAdapter<List<AdSpaceConfig>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      AdSpaceConfig::class.java), emptySet(), "spaces")

  private val nullableGlobalConfigAdapter: JsonAdapter<GlobalConfig?> =
      moshi.adapter(GlobalConfig::class.java, emptySet(), "global")

  /**
   * The defaults constructor is looked up reflectively on first use. Concurrent first calls may
   * each look it up, and the last write is kept.
   */
  @Volatile
  private var constructorRef: Constructor<AdConfig>? = null

  public override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("AdConfig").append(')') }

  public override fun fromJson(reader: JsonReader): AdConfig {
    var spaces: List<AdSpaceConfig>? = null
    var global: GlobalConfig? = null
    // All bits start set. A set bit means the parameter at that position should take its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null throws unexpectedNull, while a missing key only fails after the loop
        // with missingProperty.
        0 -> spaces = listOfAdSpaceConfigAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("spaces", "spaces", reader)
        1 -> {
          global = nullableGlobalConfigAdapter.fromJson(reader)
          // Clearing bit 1 (value 2) marks global as supplied, even when the JSON value is null.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This matches only if global was seen. For example, {"spaces":[]} leaves the mask at -1 and
    // takes the defaults path, so global gets its declared default.
    if (mask0 == 0xfffffffd.toInt()) {
      return AdConfig(
        spaces = spaces ?: throw Util.missingProperty("spaces", "spaces", reader),
        global = global
      )
    } else {
      // Fall back to the synthetic defaults constructor so absent fields keep their defaults
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<AdConfig> = this.constructorRef
          ?: AdConfig::class.java.getDeclaredConstructor(List::class.java,
          GlobalConfig::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the constructor-marker parameter.
      return localConstructor.newInstance(
          spaces ?: throw Util.missingProperty("spaces", "spaces", reader),
          global,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, `value`: AdConfig?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("spaces")
    listOfAdSpaceConfigAdapter.toJson(writer, `value`.spaces)
    writer.name("global")
    nullableGlobalConfigAdapter.toJson(writer, `value`.global)
    writer.endObject()
  }
}
