/*
 * Shows an app-open splash ad for a named ad space and then always hands control to a
 * caller-supplied next step. show() first checks SDK initialization, the type switch, the space
 * config and whether a splash is already pending; any failed check goes straight to the next step.
 * Otherwise it starts a once-per-second CountDownTimer that polls OpenLoader.isLoaded and asks
 * OpenLoader to load the space. Whichever ends first wins: a loaded ad is shown through
 * showAdIfReady, or the timeout clears the space's cache. The isLoading and timer fields are
 * shared by all calls, so only one splash wait runs at a time.
 */
package com.admob.adspace.open

import android.app.Activity
import android.os.CountDownTimer
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.banner.AdRevenue
import com.admob.adspace.config.AdsType
import com.admob.adspace.config.ConfigManager
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.logging.AdSpaceLog
import java.util.concurrent.atomic.AtomicBoolean

object SpaceOpenSplash {

    /**
     * The polling timer for the current splash wait; it is cancelled and nulled whenever a new
     * wait starts, the ad is shown or cancel() is called.
     */
    private var timer: CountDownTimer? = null

    // 标记是否正在加载/展示开屏广告
    internal var isLoading = false

    /**
     * 展示开屏广告
     * @param space 广告位名称
     * @param activity 当前 Activity
     * @param timeoutMs 超时时间（毫秒），默认15秒
     * @param callback 广告回调
     * @param nextAction 下一步操作（回调）
     */
    fun show(
        space: String, 
        activity: Activity, 
        timeoutMs: Long = 15000L, 
        callback: OpenCallback? = null, 
        nextAction: () -> Unit
    ) {
        // Several paths can end a wait (timeout, failure, dismiss, left application, bad
        // activity), so the next step is wrapped to run at most once per show() call.
        val safeNextAction = createNextActionGuard(nextAction)
        AdSpaceLog.d("SpaceOpenSplash: Showing splash ad for space: $space, timeout: ${timeoutMs}ms")
        
        // 检查 SDK 是否已初始化
        if (!isSDKInitialized()) {
            AdSpaceLog.w("SpaceOpenSplash: SDK not initialized")
            dispatchNextAction(safeNextAction)
            return
        }
        
        // 检查类型级别开关
        if (!AdSpaceSDK.isAdTypeEnabled(AdsType.OPEN_APP)) {
            AdSpaceLog.w("SpaceOpenSplash: Open splash ads disabled")
            dispatchNextAction(safeNextAction)
            return
        }
        
        val configManager = getConfigManager()
        
        // 检查广告位是否存在
        val spaceConfig = configManager.getSpaceConfig(space)
        // A space missing from the config and a space present but switched off are treated the
        // same way: no ad, just the next step.
        if (spaceConfig == null || !configManager.isSpaceEnabled(space)) {
            AdSpaceLog.w("SpaceOpenSplash: Space not exists or disabled: $space")
            dispatchNextAction(safeNextAction)
            return
        }
        
        // 检查是否正在加载中
        if (isLoading) {
            // A second show() while a wait or display is in progress does not queue; its next step
            // runs at once and the first call keeps ownership of isLoading and the timer.
            AdSpaceLog.w("SpaceOpenSplash: Already loading, skip")
            dispatchNextAction(safeNextAction)
            return
        }
        
        // Set before the timer and the load start, so a re-entrant show() during this call sees
        // the flag.
        isLoading = true
        
        // Drops any leftover timer before the field is reassigned, so an old wait cannot fire
        // onFinish later.
        timer?.cancel()
        timer = null

        // 每秒检查广告是否已加载，已加载则展示；超时则清理缓存并执行下一步
        timer = object : CountDownTimer(timeoutMs, 1000) {
            // CountDownTimer calls onTick right after start and then about every 1000 ms; with
            // timeoutMs 15000 the ad gets roughly 15 chances. Calling cancel() here also stops
            // onFinish, so timeout handling never runs once the ad is shown.
            override fun onTick(millisUntilFinished: Long) {
                if (OpenLoader.isLoaded(space)) {
                    AdSpaceLog.d("SpaceOpenSplash: Ad loaded, showing...")
                    cancel()
                    showAdIfReady(space, activity, callback, safeNextAction)
                }
            }
            override fun onFinish() {
                AdSpaceLog.w("SpaceOpenSplash: Timeout reached")
                // Timeout path: resets the loading flag and clears the space's cache through
                // OpenLoader before the next step, so a late-loaded ad from this wait is not kept.
                isLoading = false
                OpenLoader.clearCache(space)
                dispatchNextAction(safeNextAction)
            }
        }
        
        // The timer starts before load(), so a load that never reports back still ends at the
        // timeout.
        timer?.start()

        // The load callback only informs the caller; display is driven by the timer's isLoaded
        // polling, not by onLoaded. Without a caller callback, a logging-only default is passed.
        val wrappedCallback = callback?.let { wrapCallback(space, it) }
        OpenLoader.load(space, wrappedCallback ?: createDefaultCallback(space))
    }

    /**
     * 取消当前等待
     */
    fun cancel() {
        // Stops the wait so neither the show path nor the timeout path runs; the next step is not
        // dispatched here, so the caller must continue on its own.
        timer?.cancel()
        timer = null
        isLoading = false
        AdSpaceLog.d("SpaceOpenSplash: Cancelled")
    }
    
    /**
     * 检查是否有广告已加载
     */
    fun isLoaded(space: String): Boolean = OpenLoader.isLoaded(space)
        
    /**
     * Re-checks the activity and the loaded state, because a tick can arrive after the activity is
     * gone or the ad has expired. Each early exit resets isLoading and dispatches the next step.
     */
    internal fun showAdIfReady(
        space: String, 
        activity: Activity, 
        callback: OpenCallback?, 
        nextAction: () -> Unit
    ) {
        // 检查 Activity 是否有效
        if (activity.isFinishing || activity.isDestroyed) {
            AdSpaceLog.w("SpaceOpenSplash: Activity is finishing or destroyed")
            isLoading = false
            dispatchNextAction(nextAction)
            return
        }
        
        if (!OpenLoader.isLoaded(space)) {
            AdSpaceLog.w("SpaceOpenSplash: Ad not loaded anymore")
            isLoading = false
            dispatchNextAction(nextAction)
            return
        }
        
        AdSpaceLog.d("SpaceOpenSplash: Showing ad for space: $space")
        
        // Only the terminal events (onFailed, onDismissed, onAdLeftApplication) clear isLoading
        // and dispatch the next step. If both left-application and dismissed fire, the once-only
        // guard lets the next step run only on the first.
        OpenLoader.show(space, activity, object : OpenCallback {
            override fun onLoaded(space: String) {
                // OpenCallback 接口要求实现，来自广告加载成功回调，空实现
            }
            
            override fun onFailed(space: String, error: OpenError) {
                isLoading = false
                callback?.onFailed(space, error)
                dispatchNextAction(nextAction)
            }
            
            override fun onImpression(space: String) {
                callback?.onImpression(space)
            }
            
            override fun onClicked(space: String) {
                callback?.onClicked(space)
            }
            
            override fun onPaid(space: String, revenue: AdRevenue) {
                callback?.onPaid(space, revenue)
            }
            
            override fun onDismissed(space: String) {
                isLoading = false
                callback?.onDismissed(space)
                dispatchNextAction(nextAction)
            }
            
            override fun onAdLeftApplication(space: String) {
                isLoading = false
                callback?.onAdLeftApplication(space)
                dispatchNextAction(nextAction)
            }
        })
        
        // Clears the timer field after display; onTick has already cancelled it, so this only
        // releases the reference.
        timer?.cancel()
        timer = null
    }
    
    /**
     * 在主线程中执行下一步操作
     */
    internal fun dispatchNextAction(nextAction: () -> Unit) {
        // Posting keeps the next step on the main thread whichever thread reached a terminal
        // event, since it usually navigates away from the splash.
        AdSpaceThreadDispatcher.postToMain {
            nextAction()
        }
    }
    
    /**
     * 包装回调，确保在主线程中执行
     */
    private fun wrapCallback(space: String, callback: OpenCallback): OpenCallback {
        // Each event is reposted to the main thread before it reaches the caller's callback, so
        // OpenLoader may report from any thread.
        return object : OpenCallback {
            override fun onLoaded(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    AdSpaceLog.d("SpaceOpenSplash: Ad loaded for space: $space")
                    callback.onLoaded(space)
                }
            }
            
            override fun onFailed(space: String, error: OpenError) {
                AdSpaceThreadDispatcher.postToMain {
                    AdSpaceLog.e("SpaceOpenSplash: Ad failed for space: $space, error: $error")
                    callback.onFailed(space, error)
                }
            }
            
            override fun onImpression(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    callback.onImpression(space)
                }
            }
            
            override fun onClicked(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    callback.onClicked(space)
                }
            }
            
            override fun onPaid(space: String, revenue: AdRevenue) {
                AdSpaceThreadDispatcher.postToMain {
                    callback.onPaid(space, revenue)
                }
            }
            
            override fun onDismissed(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    callback.onDismissed(space)
                }
            }
            
            override fun onAdLeftApplication(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    callback.onAdLeftApplication(space)
                }
            }
        }
    }
    
    /**
     * 创建默认回调
     */
    private fun createDefaultCallback(space: String): OpenCallback {
        // Only the load outcome is logged; display events are handled by the callback built in
        // showAdIfReady.
        return object : OpenCallback {
            override fun onLoaded(space: String) {
                AdSpaceLog.d("SpaceOpenSplash: Ad loaded (default callback) for space: $space")
            }
            
            override fun onFailed(space: String, error: OpenError) {
                AdSpaceLog.e("SpaceOpenSplash: Ad failed (default callback) for space: $space, error: $error")
            }
            
            override fun onImpression(space: String) {
                // OpenCallback 接口要求实现，来自广告展示记录回调，空实现
            }
            
            override fun onClicked(space: String) {
                // OpenCallback 接口要求实现，来自广告点击事件回调，空实现
            }
            
            override fun onPaid(space: String, revenue: AdRevenue) {
                // OpenCallback 接口要求实现，来自广告收益回调，空实现
            }
            
            override fun onDismissed(space: String) {
                // OpenCallback 接口要求实现，来自广告关闭回调，空实现
            }
            
            override fun onAdLeftApplication(space: String) {
                // OpenCallback 接口要求实现，来自用户点击跳转回调，空实现
            }
        }
    }
    
    /**
     * 创建 nextAction 的安全包装器，确保只被调用一次
     */
    private fun createNextActionGuard(nextAction: () -> Unit): () -> Unit {
        // The first call flips false to true and runs the action; for example, a timeout followed
        // by a dismiss runs it once and logs a warning the second time.
        val hasRun = AtomicBoolean(false)
        return {
            if (hasRun.compareAndSet(false, true)) {
                nextAction()
            } else {
                AdSpaceLog.w("SpaceOpenSplash: Ignored duplicate nextAction dispatch")
            }
        }
    }
    
    private fun isSDKInitialized(): Boolean {
        // Any exception from getConfigManager counts as not initialized, and show() then skips
        // straight to the next step.
        return try {
            AdSpaceSDK.getConfigManager()
            true
        } catch (e: Exception) {
            AdSpaceLog.e("SpaceOpenSplash: AdSpaceSDK not initialized: ${e.message}")
            false
        }
    }
    
    private fun getConfigManager(): ConfigManager {
        return AdSpaceSDK.getConfigManager()
    }
}
