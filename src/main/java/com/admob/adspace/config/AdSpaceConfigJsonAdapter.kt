/*
 * Reads and writes AdSpaceConfig as a JSON object with seven fixed keys, handing each value to a
 * shared Moshi adapter for its type. Reading collects fields into locals and clears a bit in mask0
 * for each field that has a default. If all four such fields arrived, it calls the primary
 * constructor directly; otherwise it calls the Kotlin default-arguments constructor, cached in
 * constructorRef, so absent fields take their declared defaults. space, adsType and ids must be
 * present, and an explicit null fails for any field.
 */
package com.admob.adspace.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * AdSpaceConfig 的 @JsonClass Moshi 适配器
 */
internal class AdSpaceConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AdSpaceConfig>() {

    /**
     * Key order fixes the indices that selectName returns, so it must stay aligned with branches 0
     * to 6 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "space", "adsType", "ids", "enable", "minInterval", "mute", "adChoicesPosition"
    )

    /**
     * Shared by all three string fields, just as booleanAdapter serves both enable and mute.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "space")

    private val listOfStringAdapter = moshi.adapter<List<String>>(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "ids"
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "enable")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "minInterval")

    /**
     * Resolved on first use; volatile so other threads see it once set, though concurrent first
     * calls may each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<AdSpaceConfig>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("AdSpaceConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): AdSpaceConfig {
        var space: String? = null
        var adsType: String? = null
        var ids: List<String>? = null
        var enable: Boolean = false
        var minInterval: Long = 0L
        var mute: Boolean = false
        var adChoicesPosition: String? = null
        // All bits start set; bits 3 to 6 stand for enable, minInterval, mute and
        // adChoicesPosition, and each is cleared when its key is read, so a bit still set means
        // that parameter takes its default.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> space = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("space", "space", reader)
                1 -> adsType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adsType", "adsType", reader)
                2 -> ids = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ids", "ids", reader)
                3 -> {
                    enable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enable", "enable", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    minInterval = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minInterval", "minInterval", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    mute = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mute", "mute", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    adChoicesPosition = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adChoicesPosition", "adChoicesPosition", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()

        // 0xffffff87 is all ones with bits 3 to 6 (0x78) cleared, meaning every field with a
        // default was present.
        if (mask0 == 0xffffff87.toInt()) {
            return AdSpaceConfig(
                space = space ?: throw Util.missingProperty("space", "space", reader),
                adsType = adsType ?: throw Util.missingProperty("adsType", "adsType", reader),
                ids = ids ?: throw Util.missingProperty("ids", "ids", reader),
                enable = enable,
                minInterval = minInterval,
                mute = mute,
                adChoicesPosition = adChoicesPosition as String
            )
        }

        // Example: JSON missing only mute leaves mask0 at 0xffffffa7 (bit 5 set), so this path
        // runs and mute gets its default.
        val localConstructor = constructorRef ?: run {
            // The seven properties followed by the Int mask and marker that Kotlin appends to
            // constructors with default arguments.
            val ctor = AdSpaceConfig::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, List::class.java,
                Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            constructorRef = ctor
            ctor
        }

        // mask0 tells the constructor which parameters to default, and the trailing null fills the
        // marker slot.
        return localConstructor.newInstance(
            space ?: throw Util.missingProperty("space", "space", reader),
            adsType ?: throw Util.missingProperty("adsType", "adsType", reader),
            ids ?: throw Util.missingProperty("ids", "ids", reader),
            enable,
            minInterval,
            mute,
            adChoicesPosition,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: AdSpaceConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All seven keys are always written, in the same order as options.
        writer.beginObject()
        writer.name("space")
        stringAdapter.toJson(writer, value_.space)
        writer.name("adsType")
        stringAdapter.toJson(writer, value_.adsType)
        writer.name("ids")
        listOfStringAdapter.toJson(writer, value_.ids)
        writer.name("enable")
        booleanAdapter.toJson(writer, value_.enable)
        writer.name("minInterval")
        longAdapter.toJson(writer, value_.minInterval)
        writer.name("mute")
        booleanAdapter.toJson(writer, value_.mute)
        writer.name("adChoicesPosition")
        stringAdapter.toJson(writer, value_.adChoicesPosition)
        writer.endObject()
    }
}
