/*
 * Reads and writes GlobalConfig as a JSON object with the keys enable, cmpAuto and minInterval,
 * using Moshi's boolean and long adapters for the values. While parsing, a bit mask records which
 * keys appeared. When all three keys are present, the normal constructor is called. Otherwise the
 * mask goes to the Kotlin default-argument constructor, which lets GlobalConfig's own defaults
 * fill the missing values. That constructor is looked up by reflection once and then cached, and
 * writing emits all three keys in a fixed order.
 */
package com.admob.adspace.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class GlobalConfigJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GlobalConfig>() {
    /**
     * selectName returns the index in this list: 0 for enable, 1 for cmpAuto, 2 for minInterval,
     * or -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("enable",
            "cmpAuto", "minInterval")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "enable")

    private val longAdapter: JsonAdapter<Long> =
            moshi.adapter<Long>(Long::class.javaPrimitiveType, emptySet(), "minInterval")

    /**
     * Volatile so a constructor resolved on one thread is seen by others; concurrent first calls
     * may each look it up, which only repeats the same reflection.
     */
    @Volatile
    private var constructorRef: Constructor<GlobalConfig>? = null

    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("GlobalConfig").append(')') }

    @Suppress("NAME_SHADOWING")
    override fun fromJson(reader: JsonReader): GlobalConfig {
        // These starting values are placeholders: for any key left absent the mask bit stays set
        // and the constructor uses its own default instead.
        var enable: Boolean? = false
        var cmpAuto: Boolean? = false
        var minInterval: Long? = 0L
        // Every bit starts set, and each recognised key clears its own bit (enable 1, cmpAuto 2,
        // minInterval 4), so a low bit still set means that key was absent.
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
                    // A JSON null for any of these fields throws rather than falling back to a
                    // default.
                    enable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enable",
                            "enable", reader)
                    mask0 = mask0 and 0x0000001.inv()
                }
                1 -> {
                    cmpAuto = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cmpAuto",
                            "cmpAuto", reader)
                    mask0 = mask0 and 0x0000002.inv()
                }
                2 -> {
                    minInterval = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minInterval",
                            "minInterval", reader)
                    mask0 = mask0 and 0x0000004.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 is -1 with the three low bits cleared, meaning all keys were read; with only
        // enable and minInterval present, mask0 is 0xfffffffa, bit 2 stays set and the defaults
        // path supplies cmpAuto.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters present, we can invoke the constructor directly.
            return GlobalConfig(
                enable = enable!!,
                cmpAuto = cmpAuto!!,
                minInterval = minInterval!!
            )
        }
        var localConstructor = constructorRef
        if (localConstructor == null) {
            // Reflectively resolve the default constructor.
            localConstructor = GlobalConfig::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
            constructorRef = localConstructor
        }
        // mask0 is passed as the default-argument bitmask and null fills the marker parameter;
        // every set bit makes the constructor ignore that argument and use the default.
        return localConstructor.newInstance(
            enable,
            cmpAuto,
            minInterval,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: GlobalConfig?) {
        if (value_ == null) {
            throw NullPointerException(
                        "value_ was null! Wrap in .nullSafe() to write nullable values.")
            }
        // Names match the options list read by fromJson, so written output parses back to equal
        // values.
        writer.beginObject()
        writer.name("enable")
        booleanAdapter.toJson(writer, value_.enable)
        writer.name("cmpAuto")
        booleanAdapter.toJson(writer, value_.cmpAuto)
        writer.name("minInterval")
        longAdapter.toJson(writer, value_.minInterval)
        writer.endObject()
    }
}
