package com.admob.adspace.config

import android.content.Context

/**
 * 配置管理器接口
 */
interface ConfigManager {

    /** 初始化状态 */
    enum class InitState { NOT_INITIALIZED, INITIALIZING, LOCAL_READY, FULLY_READY }

    /**
     * 初始化配置（异步）
     */
    suspend fun initialize()

    /**
     * 获取配置初始化状态
     */
    fun getInitState(): InitState

    /**
     * 等待配置初始化完成
     * @param timeoutMs 超时时间(ms)，默认5秒
     */
    suspend fun awaitInit(timeoutMs: Long = 5000L): Boolean

    /**
     * 获取指定广告位配置
     * @param spaceName 广告位名称
     * @return 广告位配置，未找到返回null
     */
    fun getSpaceConfig(spaceName: String): AdSpaceConfig?

    /**
     * 获取所有广告位配置
     */
    fun getAllSpaceConfigs(): List<AdSpaceConfig>

    /**
     * 获取全局开关
     */
    fun isGlobalEnabled(): Boolean

    /**
     * 获取测试设备列表
     */
    fun getTestDevices(): List<String>

    /**
     * 是否应自动显示CMP弹窗
     */
    fun shouldAutoCMP(): Boolean

    /**
     * 获取全局最短展示间隔(毫秒)
     */
    fun getGlobalMinInterval(): Long

    /**
     * 检查广告位是否启用
     */
    fun isSpaceEnabled(spaceName: String): Boolean

    /**
     * 获取指定广告位的ID列表
     */
    fun getAdUnitIds(spaceName: String): List<String>

    /**
     * 获取指定广告位的最短展示间隔(毫秒)
     */
    fun getMinInterval(spaceName: String): Long

    /**
     * 检查广告位是否存在
     */
    fun hasSpace(spaceName: String): Boolean

    /**
     * 获取上下文
     */
    fun getContext(): Context
}
