/*
 * Converts AdsType to and from its JSON string, matching on each entry's value string rather than
 * its constant name. Reading throws IOException for an unknown string and lists the accepted
 * values; writing emits JSON null for a null value instead of throwing.
 */
package com.admob.adspace.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.io.IOException

/**
 * AdsType 自定义 Moshi 适配器
 * 处理 value 字符串到 enum 常量的映射
 */
internal class AdsTypeAdapter : JsonAdapter<AdsType>() {
    override fun toString() = "JsonAdapter(AdsType)"

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): AdsType {
        val value = reader.nextString()
        return AdsType.entries.firstOrNull { it.value == value }
            ?: throw IOException("Invalid AdsType: $value. Valid values: ${AdsType.entries.map { it.value }}")
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: AdsType?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.value(value.value)
        }
    }
}
