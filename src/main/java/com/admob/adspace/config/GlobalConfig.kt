package com.admob.adspace.config

import com.squareup.moshi.JsonClass

/**
 * 全局配置模型
 * @param enable 全局开关
 * @param cmpAuto CMP自动显示
 * @param minInterval 全局默认最短展示间隔(毫秒)
 */
@JsonClass(generateAdapter = true)
data class GlobalConfig(
    val enable: Boolean = true,
    val cmpAuto: Boolean = true,
    val minInterval: Long = 30000L
)
