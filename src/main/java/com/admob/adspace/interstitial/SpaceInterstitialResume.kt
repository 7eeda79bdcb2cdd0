package com.admob.adspace.interstitial

import android.app.Activity

import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.banner.AdRevenue
import com.admob.adspace.core.IResumeAdManager
import com.admob.adspace.core.OnShowAdCompleteListener
import com.admob.adspace.core.logging.AdSpaceLog
import com.admob.adspace.ui.dialogs.DialogWelcomeBackAds

/**
 * Interstitial resume ad manager
 * 实现 IResumeAdManager，管理插页式恢复广告
 *
 * Features:
 * - 注册和加载插页式恢复广告
 * - 处理应用恢复时的广告显示
 * - 欢迎回来对话框显示
 * - 跳过显示恢复广告
 * - 插页式广告加载状态管理
 * - SDK 初始化检查和错误处理
 *
 * 使用方式：
 * ```
 * SpaceInterstitialResume.registerAndLoad(
 *     space = "resume_interstitial_space",
 *     callback = object : InterstitialCallback() {
 *         override fun onLoaded(space: String) {
 *             println("Resume interstitial loaded: $space")
 *         }
 *         override fun onFailed(space: String, error: InterstitialError) {
 *             println("Resume interstitial failed: $space, error: $error")
 *         }
 *     }
 * )
 * ```
 */
object SpaceInterstitialResume : IResumeAdManager {

    // 当前管理的恢复广告位名称
    private var spaceName: String? = null

    // 是否跳过下次显示
    private var skipNextShow: Boolean = false

    // 欢迎回来对话框
    private var welcomeBackDialog: DialogWelcomeBackAds? = null

    // 标记是否已初始化
    private var isInitialized: Boolean = false

    /**
     * 注册并加载恢复广告
     * Register and load resume ad
     *
     * @param space 广告位名称
     * @param callback 加载回调
     */
    override fun registerAndLoad(space: String, callback: Any?) {
        AdSpaceLog.d("SpaceInterstitialResume: Registering and loading for space: $space")
        
        // 检查 SDK 是否已初始化
        if (!isSDKInitialized()) {
            AdSpaceLog.e("SpaceInterstitialResume: AdSpaceSDK not initialized")
            // The failure reaches the caller only when callback is an InterstitialCallback. For
            // null or any other type, only the log records it.
            handleLoadFailure(space, callback, "AdSpaceSDK not initialized")
            return
        }

        // 设置恢复模式
        AdSpaceSDK.setResumeMode(AdSpaceSDK.ResumeMode.INTERSTITIAL, space)
        // Registration state is set only after the SDK check passes. A failed registerAndLoad
        // leaves any earlier space and flag unchanged.
        spaceName = space
        // isInitialized tracks registration in this object, not SDK initialization. It is set and
        // cleared together with spaceName.
        isInitialized = true

        // 加载广告
        loadAd(space, callback)
    }

    /**
     * 注销恢复广告模式
     * Unregister resume ad mode
     */
    override fun unregister() {
        AdSpaceLog.d("SpaceInterstitialResume: Unregistering from resume mode")
        
        // 清理欢迎回来对话框
        welcomeBackDialog?.dismiss()
        // Clearing the reference means a show-completion block that arrives later calls
        // dismissWithDelay on null, which does nothing.
        welcomeBackDialog = null
        
        // NONE is paired with an empty space name, because the mode setter takes a space in both
        // cases.
        AdSpaceSDK.setResumeMode(AdSpaceSDK.ResumeMode.NONE, "")
        spaceName = null
        isInitialized = false
    }

    /**
     * 处理应用恢复事件
     * Handle app resume event
     * 
     * @param activity 当前活动页面
     * @param onComplete 广告显示完成回调
     */
    override fun onAppResume(activity: Activity, onComplete: OnShowAdCompleteListener) {
        AdSpaceLog.d("SpaceInterstitialResume: App resume, space: $spaceName, skipNextShow: $skipNextShow")
        
        // 检查是否已初始化
        if (!isInitialized) {
            AdSpaceLog.d("SpaceInterstitialResume: Not initialized, skip")
            // Every early return still calls onComplete, so the caller's resume flow continues
            // whether or not an ad is shown.
            onComplete.onShowAdComplete()
            return
        }
        
        // 检查广告位是否配置
        val space = spaceName
        // spaceName is read into a local so the null check smart-casts for the rest of the method.
        if (space == null) {
            AdSpaceLog.w("SpaceInterstitialResume: Space not configured, skip")
            onComplete.onShowAdComplete()
            return
        }
        
        // These three checks run only for the log line, so the config and loader queries happen on
        // every resume, even when the skip flag returns early just below.
        AdSpaceLog.d("SpaceInterstitialResume: App resume, checkSpaceConfig: ${checkSpaceConfig(space)}, checkIsLoaded: ${checkIsLoaded(space)}, checkIsReady: ${checkIsReady(space)}")
        
        // 检查是否跳过显示
        if (skipNextShow) {
            AdSpaceLog.d("SpaceInterstitialResume: Skip next show flag is set, skip")
            // The skip flag is one-shot. Clearing it here means only the one resume that reaches
            // this point is skipped. A resume that returns earlier, because nothing is registered,
            // leaves the flag set.
            skipNextShow = false
            onComplete.onShowAdComplete()
            return
        }
        
        // 检查广告位是否存在且开启
        if (!checkSpaceConfig(space)) {
            AdSpaceLog.d("SpaceInterstitialResume: Space not exists or disabled: $space, skip")
            onComplete.onShowAdComplete()
            return
        }
        
        // 检查广告是否已加载
        if (!checkIsLoaded(space)) {
            AdSpaceLog.d("SpaceInterstitialResume: Ad not loaded for space: $space, skip")
            onComplete.onShowAdComplete()
            return
        }
        
        // Loaded and ready are checked separately. An ad that is loaded but not ready is skipped
        // too.
        if (!checkIsReady(space)) {
            AdSpaceLog.d("SpaceInterstitialResume: Ad not ready for space: $space, skip")
            onComplete.onShowAdComplete()
            return
        }
        
        // 显示欢迎回来对话框并显示广告
        AdSpaceLog.d("SpaceInterstitialResume: Showing welcome back dialog and ad for space: $space")
        // The dialog is shown before the ad is requested. It stays up until the show-completion
        // block schedules its dismissal.
        showWelcomeBackDialog(activity)
        showAd(activity, space, onComplete)
    }

    /**
     * 跳过下次显示
     * Skip next show
     */
    override fun skipNextShow() {
        AdSpaceLog.d("SpaceInterstitialResume: Skip next show")
        // Nothing in this object resets this flag apart from its consumption in onAppResume. It
        // therefore survives unregister and a later registerAndLoad.
        skipNextShow = true
    }

    /**
     * 获取恢复广告状态信息
     * Get resume ad status information
     * 
     * @return 状态信息字符串
     */
    @Suppress("unused")
    fun getStatus(): String {
        // With no registered space, the Loaded and Ready fields show placeholders and no loader
        // query is made.
        return spaceName?.let { space ->
            "Status: Loaded=${isLoaded(space)}, Ready=${isReady(space)}, Skip=$skipNextShow"
        } ?: "Status: Loaded=---, Ready=---, Skip=$skipNextShow"
    }
    
    /**
     * 检查广告是否已加载
     * Check if ad is loaded
     * 
     * @param space 广告位名称
     * @return 是否已加载
     */
    override fun isLoaded(space: String): Boolean {
        return checkIsLoaded(space)
    }
    
    /**
     * 检查广告是否就绪
     * Check if ad is ready
     * 
     * @param space 广告位名称
     * @return 是否就绪
     */
    override fun isReady(space: String): Boolean {
        return checkIsReady(space)
    }
    
    /**
     * 清除广告缓存
     * Clear ad cache
     * 
     * @param space 广告位名称
     */
    override fun clearCache(space: String) {
        clearAdCache(space)
        AdSpaceLog.d("SpaceInterstitialResume: Cleared cache for space: $space")
    }
    
    /**
     * 获取当前广告位名称
     * Get current space name
     * 
     * @return 广告位名称
     */
    override fun getSpaceName(): String? {
        return spaceName
    }
    
    /**
     * 获取恢复广告模式
     * Get resume ad mode
     * 
     * @return 恢复广告模式
     */
    override fun getResumeMode(): AdSpaceSDK.ResumeMode {
        // This returns INTERSTITIAL even when nothing is registered. Registration state comes from
        // getSpaceName.
        return AdSpaceSDK.ResumeMode.INTERSTITIAL
    }

    /**
     * 加载插页式广告
     * Load interstitial ad
     * 
     * @param space 广告位名称
     * @param callback 加载回调
     */
    private fun loadAd(space: String, callback: Any?) {
        val interstitialCallback = callback as? InterstitialCallback
        // A null callback, or one that is not an InterstitialCallback, is replaced by a callback
        // that only logs. The loader therefore always receives a callback.
        InterstitialLoader.load(space, interstitialCallback ?: createDefaultCallback())
    }

    /**
     * 显示插页式广告
     * Show interstitial ad
     * 
     * @param activity 当前活动页面
     * @param space 广告位名称
     * @param onComplete 显示完成回调
     */
    private fun showAd(activity: Activity, space: String, onComplete: OnShowAdCompleteListener) {
        // 使用 SpaceInterstitial 显示广告
        SpaceInterstitial.show(
            space = space,
            activity = activity,
            forceShow = false,
            callback = createShowCallback(space)
        ) {
            // 显示结束后延迟关闭欢迎回来对话框
            welcomeBackDialog?.dismissWithDelay(500)
            // The closing dialog is not kept, so it holds on to no activity
            welcomeBackDialog = null
            // The next resume ad loads once this one is done
            loadAd(space, null)
            // The listener runs right after the dialog's delayed dismissal is scheduled, not after
            // the dialog has closed.
            onComplete.onShowAdComplete()
        }
    }

    /**
     * 检查广告是否已加载
     * Check if ad is loaded
     * 
     * @param space 广告位名称
     * @return 是否已加载
     */
    private fun checkIsLoaded(space: String): Boolean {
        return InterstitialLoader.isLoaded(space)
    }

    /**
     * 检查广告是否就绪
     * Check if ad is ready
     * 
     * @param space 广告位名称
     * @return 是否就绪
     */
    private fun checkIsReady(space: String): Boolean {
        return InterstitialLoader.isReady(space)
    }

    /**
     * 清除广告缓存
     * Clear ad cache
     * 
     * @param space 广告位名称
     */
    private fun clearAdCache(space: String) {
        InterstitialLoader.clearCache(space)
    }

    /**
     * 显示欢迎回来对话框
     * Show welcome back dialog
     * 
     * @param activity 当前活动页面
     */
    private fun showWelcomeBackDialog(activity: Activity) {
        AdSpaceLog.d("SpaceInterstitialResume: Showing welcome back dialog")
        
        // 关闭之前的对话框
        welcomeBackDialog?.dismiss()
        
        // 创建新的欢迎回来对话框
        welcomeBackDialog = DialogWelcomeBackAds(
            context = activity,
            onGotoApp = {
                // 用户点击返回应用按钮
                AdSpaceLog.d("SpaceInterstitialResume: Welcome back dialog goto app clicked")
            }
        )
        
        // 显示对话框
        welcomeBackDialog?.show()
    }
    
    /**
     * 检查广告位配置
     * Check space configuration
     * 
     * @param space 广告位名称
     * @return 是否可以显示
     */
    private fun checkSpaceConfig(space: String): Boolean {
        val configManager = AdSpaceSDK.configManager
        val spaceConfig = configManager.getSpaceConfig(space)
        // A space needs both a config entry and the enabled flag. A missing config short-circuits
        // before isSpaceEnabled is called.
        return spaceConfig != null && configManager.isSpaceEnabled(space)
    }
    
    /**
     * 检查 SDK 是否已初始化
     * Check if SDK is initialized
     * 
     * @return 是否已初始化
     */
    private fun isSDKInitialized(): Boolean {
        // Reading configManager serves as the readiness probe. Any Exception from that access is
        // treated as "SDK not initialized" rather than being propagated.
        return try {
            AdSpaceSDK.configManager
            true
        } catch (e: Exception) {
            AdSpaceLog.e("SpaceInterstitialResume: AdSpaceSDK not initialized: ${e.message}")
            false
        }
    }
    
    /**
     * 处理加载失败
     * Handle load failure
     * 
     * @param space 广告位名称
     * @param callback 加载回调
     * @param errorMessage 错误信息
     */
    private fun handleLoadFailure(space: String, callback: Any?, errorMessage: String) {
        val interstitialCallback = callback as? InterstitialCallback
        // The error is built with code -1 and an empty third argument. Neither comes from the
        // loader.
        interstitialCallback?.onFailed(space, InterstitialError(-1, errorMessage, ""))
    }

    /**
     * 创建默认回调
     * Create default callback
     * 
     * @return 默认插页式广告回调
     */
    private fun createDefaultCallback(): InterstitialCallback {
        return object : InterstitialCallback() {
            override fun onLoaded(space: String) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad loaded for space: $space")
            }
            
            override fun onFailed(space: String, error: InterstitialError) {
                AdSpaceLog.e("SpaceInterstitialResume: Ad failed to load for space: $space, error: $error")
            }
            
            override fun onImpression(space: String) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad impression for space: $space")
            }
            
            override fun onClicked(space: String) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad clicked for space: $space")
            }
            
            override fun onPaid(space: String, revenue: AdRevenue) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad revenue for space: $space, revenue: $revenue")
            }
            
            override fun onDismissed(space: String) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad dismissed for space: $space")
            }
            
            override fun onAdLeftApplication(space: String) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad left application for space: $space")
            }
        }
    }
    
    /**
     * 创建显示回调
     * Create show callback
     * 
     * @param space 广告位名称
     * @return 插页式广告回调
     */
    private fun createShowCallback(space: String): InterstitialCallback {
        return object : InterstitialCallback() {
            override fun onLoaded(space: String) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad loaded for show callback")
            }
            
            override fun onFailed(space: String, error: InterstitialError) {
                AdSpaceLog.e("SpaceInterstitialResume: Ad failed for show callback: $error")
            }
            
            override fun onImpression(space: String) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad impression for show callback")
            }
            
            override fun onClicked(space: String) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad clicked for show callback")
            }
            
            override fun onPaid(space: String, revenue: AdRevenue) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad revenue for show callback")
            }
            
            override fun onDismissed(space: String) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad dismissed for show callback")
            }
            
            override fun onAdLeftApplication(space: String) {
                AdSpaceLog.d("SpaceInterstitialResume: Ad left application for show callback")
            }
        }
    }
}
