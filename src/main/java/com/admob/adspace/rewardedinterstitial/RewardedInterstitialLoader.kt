/*
 * Loads, caches and shows rewarded interstitial ads for each space string, trying the ad unit IDs
 * of the space's config in order until one loads. load checks the SDK, the ad type, the space
 * config and AdMob readiness, then marks the space in loadingSpaces. On success it posts a
 * main-thread task that clears that mark and stores the ad in cache. show uses the cached ad, or
 * loads one first, and removes it from cache before showing, so a loaded ad is shown at most once.
 * Per-show reward and dispatch flags, keyed by space, are reset in showDirectly; the dismiss and
 * show-failure callbacks read and clear them on the main thread to choose between
 * onUserEarnedReward and onFailureUserNotEarn. isReady weighs the cache, the loading set and one
 * global last-show timestamp against the configured minimum interval.
 */
package com.admob.adspace.rewardedinterstitial

import android.app.Activity
import com.admob.adspace.banner.AdRevenue
import com.admob.adspace.config.AdSpaceConfig
import com.admob.adspace.config.AdsType
import com.admob.adspace.config.ConfigManager
import com.admob.adspace.core.AdMobReadinessGate
import com.admob.adspace.core.AdSpaceSdkFacade
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.EventBus
import com.admob.adspace.core.logging.AdSpaceLog
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial.RewardedInterstitialAdEventCallback
import java.util.concurrent.ConcurrentHashMap

/**
 * 激励插屏广告加载器
 *
 * 负责激励插屏广告的加载、缓存、展示和间隔控制
 */
object RewardedInterstitialLoader {

    // 广告缓存：space -> RewardedInterstitialAd
    private val cache = ConcurrentHashMap<String, RewardedInterstitialAd>()

    // 上次展示时间缓存：space -> timestamp
    private val lastShowTimeCache = ConcurrentHashMap<String, Long>()

    // 全局激励插屏间隔控制：记录上次展示激励插屏的时间（毫秒时间戳）
    @Volatile
    private var lastGlobalRewardedInterstitialShowTime: Long = 0L

    // 正在加载的广告位
    private val loadingSpaces = ConcurrentHashMap.newKeySet<String>()

    // 每次展示的 reward-earned 标志：space -> 是否已获得奖励
    private val rewardEarnedFlags = ConcurrentHashMap<String, Boolean>()
    // 每次展示的 callback 已分发标志：防止 dismiss + fail 同时回调导致重复分发
    private val resultDispatchedFlags = ConcurrentHashMap<String, Boolean>()

    /**
     * 加载激励插屏广告
     */
    fun load(space: String, callback: RewardedInterstitialCallback) {
        // Each failed check below goes through dispatchError, which posts onFailed to the main
        // thread, so the caller sees the failure only after load has returned.
        AdSpaceLog.d("RewardedInterstitialLoader: Loading rewarded interstitial for space: $space")
        
        // 检查 SDK 是否初始化
        if (!isSDKInitialized()) {
            // isSDKInitialized probes getConfigManager, so this guard has to come before the
            // getConfigManager call further down, which is the call that throws.
            dispatchError(space, callback, RewardedInterstitialError.SDK_NOT_INITIALIZED, "AdSpaceSDK not initialized")
            return
        }
        
        // 检查广告类型是否启用
        if (!AdSpaceSdkFacade.isAdTypeEnabled(AdsType.REWARD_INTER)) {
            dispatchError(space, callback, -3, "Rewarded interstitial ads disabled")
            return
        }
        
        // 检查广告位是否存在和启用
        val configManager = getConfigManager()
        // A missing config and a disabled space are reported separately, with the distinct codes
        // -4 and -5.
        val config = configManager.getSpaceConfig(space)
        if (config == null) {
            dispatchError(space, callback, -4, "Space config not found: $space")
            return
        }
        
        if (!configManager.isSpaceEnabled(space)) {
            dispatchError(space, callback, -5, "Space disabled: $space")
            return
        }
        
        // 如果正在加载，忽略重复请求
        if (loadingSpaces.contains(space)) {
            // A second load for a space already in flight returns without touching its callback,
            // so that caller never receives onLoaded or onFailed for this request.
            AdSpaceLog.d("RewardedInterstitialLoader: Space already loading, skip: $space")
            return
        }

        // Deferral happens after the duplicate check but before the space is marked loading. The
        // readiness gate re-enters load from the top, so every check above runs again once AdMob
        // is ready.
        if (!AdSpaceSdkFacade.isAdMobReady()) {
            AdSpaceLog.d("RewardedInterstitialLoader: AdMob not ready, deferring load for space: $space")
            deferLoadUntilAdMobReady(space, callback)
            return
        }
        
        // 开始 waterfall 加载（从第一个 ID 开始）
        loadWithWaterfall(space, config, 0, callback)
    }

    /**
     * 使用 waterfall 机制加载广告
     * 
     * @param space 广告位
     * @param config 广告位配置
     * @param waterfallIndex waterfall 索引（0 表示第一个 ID）
     * @param callback 回调
     */
    private fun loadWithWaterfall(
        space: String,
        config: AdSpaceConfig,
        waterfallIndex: Int,
        callback: RewardedInterstitialCallback
    ) {
        // Tries config.ids[waterfallIndex]; on failure, tryNextWaterfallId calls back in with
        // index + 1. Example: three IDs that all fail give load attempts at 0, 1 and 2, then error
        // -9.
        AdSpaceLog.d("RewardedInterstitialLoader: loadWithWaterfall - space: $space, index: $waterfallIndex, total IDs: ${config.ids.size}")
        
        // 检查是否还有可用的 ID
        if (waterfallIndex >= config.ids.size) {
            // tryNextWaterfallId only recurses with an index below ids.size, so this branch is
            // reached only when load starts at index 0 with an empty ids list, which reports -6
            // rather than -9.
            AdSpaceLog.e("RewardedInterstitialLoader: All waterfall IDs exhausted for space: $space")
            dispatchError(space, callback, -6, "All waterfall IDs exhausted for space: $space")
            loadingSpaces.remove(space)
            return
        }
        
        // 获取当前 waterfall 索引对应的 ID
        val adUnitId = config.ids[waterfallIndex]
        AdSpaceLog.d("RewardedInterstitialLoader: Loading from waterfall index: $waterfallIndex/${config.ids.size - 1}, adUnitId: $adUnitId")
        
        // Re-adding on every waterfall step has no effect, because the set ignores duplicates. The
        // mark stays set across the whole waterfall and is cleared only by the success task or
        // when all IDs are exhausted.
        loadingSpaces.add(space)
        
        val adRequest = AdRequest.Builder(adUnitId).build()

        // These callbacks run on whichever thread the ads SDK uses, which is why the cache write
        // and caller notification are posted to main.
        RewardedInterstitialAd.load(adRequest, object : AdLoadCallback<RewardedInterstitialAd> {
            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                AdSpaceLog.d("RewardedInterstitialLoader: Ad loaded successfully for space: $space, index: $waterfallIndex, adUnitId: $adUnitId")
                // 在主线程写入缓存并通知加载成功
                AdSpaceThreadDispatcher.postToMain {
                    // The loading mark is cleared in the same task as the cache write, so there is
                    // no window where neither holds this space.
                    loadingSpaces.remove(space)
                    // Overwrites any ad already cached for this space; load never checks the cache
                    // first.
                    cache[space] = ad
                    callback.onLoaded(space)
                }

                // 发送加载成功事件
                getEventBus().emit(AdEvent.Loaded(space, adUnitId))
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Each failed ID emits its own Failed event before moving on, so listeners see one
                // event per attempted ID, while the caller gets a single onFailed only after the
                // last ID fails.
                AdSpaceLog.e("RewardedInterstitialLoader: Ad failed for space: $space, index: $waterfallIndex, adUnitId: $adUnitId, error code: ${adError.code.value}, msg: ${adError.message}")
                
                // 发送加载失败事件
                getEventBus().emit(AdEvent.Failed(space, adUnitId, adError.code.value, adError.message))

                // 尝试下一个 waterfall ID
                tryNextWaterfallId(space, config, waterfallIndex, callback)
            }
        })
    }

    /**
     * 展示激励插屏广告
     * 注意：此处不做间隔控制
     */
    fun show(
        space: String,
        activity: Activity,
        loadIfNotAvailable: Boolean = true,
        callback: RewardedInterstitialCallback? = null,
        onUserEarnedReward: () -> Unit,
        onFailureUserNotEarn: () -> Unit
    ) {
        // Unlike load, show grants the reward immediately on each early exit for a missing SDK, a
        // disabled ad type, or a missing or disabled space. The grant is synchronous and the
        // optional callback is not invoked.
        AdSpaceLog.d("RewardedInterstitialLoader: Show rewarded interstitial for space: $space, loadIfNotAvailable: $loadIfNotAvailable")
        
        // 检查 SDK 是否初始化
        if (!isSDKInitialized()) {
            AdSpaceLog.d("RewardedInterstitialLoader: SDK not initialized, granting reward")
            onUserEarnedReward()
            return
        }
        
        // 检查广告类型是否启用
        if (!AdSpaceSdkFacade.isAdTypeEnabled(AdsType.REWARD_INTER)) {
            AdSpaceLog.d("RewardedInterstitialLoader: Rewarded interstitial ads disabled, granting reward")
            onUserEarnedReward()
            return
        }
        
        // 检查广告位是否存在且启用（如果不存在或未启用，直接发放奖励）
        val configManager = getConfigManager()
        val config = configManager.getSpaceConfig(space)
        
        if (config == null || !configManager.isSpaceEnabled(space)) {
            // 广告位不存在或未启用，直接发放奖励
            AdSpaceLog.d("RewardedInterstitialLoader: Space not exists or disabled, granting reward: $space")
            onUserEarnedReward()
            return
        }

        // While AdMob is not ready, nothing is read from the cache; the whole show call is
        // replayed by deferShowUntilAdMobReady.
        if (!AdSpaceSdkFacade.isAdMobReady()) {
            AdSpaceLog.d("RewardedInterstitialLoader: AdMob not ready, deferring show for space: $space")
            deferShowUntilAdMobReady(
                space = space,
                activity = activity,
                loadIfNotAvailable = loadIfNotAvailable,
                callback = callback,
                onUserEarnedReward = onUserEarnedReward,
                onFailureUserNotEarn = onFailureUserNotEarn
            )
            return
        }

        val rewardedAd = cache[space]
        // With no cached ad, a fresh load starts only if the caller allows it and none is already
        // in flight. Otherwise onFailureUserNotEarn fires at once, even if an in-flight load is
        // about to finish.
        if (rewardedAd == null) {
            // 缓存中没有激励广告，根据 loadIfNotAvailable 参数决定是否加载
            AdSpaceLog.d("RewardedInterstitialLoader: No ad in cache for space: $space")
            if (loadIfNotAvailable && !loadingSpaces.contains(space)) {
                AdSpaceLog.d("RewardedInterstitialLoader: Loading new ad for space: $space")
                // This wrapper adapts load's result. Success shows at once through showDirectly,
                // skipping show's checks, and runs on main because load posts onLoaded there.
                // Failure forwards onFailed and reports no reward. load only ever calls onLoaded
                // or onFailed, hence the empty bodies.
                load(space, object : RewardedInterstitialCallback {
                    override fun onLoaded(space: String) {
                        // 加载成功后自动展示（直接展示，不再次检查，避免递归）
                        showDirectly(space, activity, callback, onUserEarnedReward, onFailureUserNotEarn)
                    }

                    override fun onFailed(space: String, error: RewardedInterstitialError) {
                        callback?.onFailed(space, error)
                        // 失败时通知未获得奖励
                        onFailureUserNotEarn()
                    }

                    // 空实现其他必需方法
                    override fun onImpression(space: String) {}
                    override fun onClicked(space: String) {}
                    override fun onPaid(space: String, revenue: AdRevenue) {}
                    override fun onDismissed(space: String) {}
                    override fun onUserEarnedReward(space: String, rewardType: String, rewardAmount: Int) {}
                    override fun onAdLeftApplication(space: String) {}
                })
            } else {
                // 不加载新广告，或者已经在加载中，通知未获得奖励
                onFailureUserNotEarn()
            }
            return
        }

        // 有广告，直接展示
        showDirectly(space, activity, callback, onUserEarnedReward, onFailureUserNotEarn)
    }

    /**
     * 直接展示广告
     */
    private fun showDirectly(
        space: String,
        activity: Activity,
        callback: RewardedInterstitialCallback?,
        onUserEarnedReward: () -> Unit,
        onFailureUserNotEarn: () -> Unit
    ) {
        // Reads the cache again because, after a load, the ad is only reachable here. On a miss
        // the caller gets onFailed with -7 and onFailureUserNotEarn synchronously, then a posted
        // onDismissed.
        val rewardedAd = cache[space] ?: run {
            // 缓存中没有广告，通知未获得奖励
            val error = RewardedInterstitialError(
                code = -7,
                message = "No ad in cache for space: $space",
                ""
            )
            callback?.onFailed(space, error)
            onFailureUserNotEarn()
            // 通知回调广告已关闭
            dispatchDismissed(space, callback)
            return
        }

        // 重置本次展示的标志（reward-earned / result-dispatched）
        rewardEarnedFlags[space] = false
        // Both flags start false before the event callback is attached, so the dismiss and failure
        // handlers of this show do not read a previous show's values.
        resultDispatchedFlags[space] = false

        // 设置广告回调
        setupRewardedAdEventCallback(rewardedAd, space, callback, onUserEarnedReward, onFailureUserNotEarn)

        // 记录显示时间（用于全局间隔控制）
        getConfigManager()
        // The same timestamp is stored globally and per space. isReady reads only the global
        // value, so showing on any space delays readiness for every space.
        lastGlobalRewardedInterstitialShowTime = System.currentTimeMillis()
        lastShowTimeCache[space] = lastGlobalRewardedInterstitialShowTime

        // 展示广告前清除缓存
        cache.remove(space)

        // 展示广告
        rewardedAd.show(activity) { rewardItem ->
            AdSpaceLog.d("RewardedInterstitialLoader: User earned reward for space: $space, type: ${rewardItem.type}, amount: ${rewardItem.amount}")
            // The reward goes to the event bus and to callback.onUserEarnedReward as soon as the
            // SDK grants it. The caller's onUserEarnedReward lambda, however, waits for dismissal,
            // which reads the flag set below.
            getEventBus().emit(AdEvent.UserEarnedReward(space, rewardItem.type, rewardItem.amount))
            callback?.onUserEarnedReward(space, rewardItem.type, rewardItem.amount)
            // 标记已获得奖励，实际分发放在 onAdDismissedFullScreenContent 统一处理
            rewardEarnedFlags[space] = true
        }
    }

    /**
     * 设置激励广告事件回调
     */
    private fun setupRewardedAdEventCallback(
        rewardedAd: RewardedInterstitialAd,
        space: String,
        callback: RewardedInterstitialCallback?,
        onUserEarnedReward: () -> Unit,
        onFailureUserNotEarn: () -> Unit
    ) {
        // The handlers look up flags by space, not by ad, so they act on whatever state the latest
        // showDirectly for this space left.
        rewardedAd.adEventCallback = object : RewardedInterstitialAdEventCallback {
            override fun onAdDismissedFullScreenContent() {
                // Posting to main puts this handler on the same thread as the show-failure
                // handler, which also posts to main, so two handler tasks cannot overlap within
                // the check-and-set on resultDispatchedFlags.
                AdSpaceLog.d("RewardedInterstitialLoader: Ad dismissed for space: $space, earned=${rewardEarnedFlags[space]}")
                // 切换到主线程执行后续回调
                AdSpaceThreadDispatcher.postToMain {
                    // 触发回调
                    callback?.onDismissed(space)

                    // ⚠️ 每次展示只分发一次回调，防止 dismiss + fail 同时回调导致重复分发
                    if (resultDispatchedFlags[space] != true) {
                        // Example: the reward is granted and the ad is then closed, so earned is
                        // true and onUserEarnedReward runs. If the ad is closed before the reward,
                        // the flag is still false and onFailureUserNotEarn runs.
                        resultDispatchedFlags[space] = true
                        // 根据是否获得奖励，触发不同的回调
                        val earned = rewardEarnedFlags[space] == true
                        if (earned) {
                            onUserEarnedReward()
                        } else {
                            onFailureUserNotEarn()
                        }
                    }
                    // 清除本次展示的标志（主线程操作，onAdFailedToShowFullScreenContent 也在主线程）
                    rewardEarnedFlags.remove(space)
                    // Both flags are removed after the choice, so no per-show state remains for
                    // this space until the next showDirectly.
                    resultDispatchedFlags.remove(space)
                }
            }

            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                // On this path the caller gets onFailed with -8, then onDismissed in a later main
                // task, then the no-reward lambda if the result was not yet dispatched.
                // rewardEarnedFlags is never consulted here.
                AdSpaceLog.e("RewardedInterstitialLoader: Ad failed to show for space: $space, error: $fullScreenContentError")
                // 强制切换到主线程：与 onAdDismissedFullScreenContent 一致
                AdSpaceThreadDispatcher.postToMain {
                    // 激励广告展示失败
                    val error = RewardedInterstitialError(
                        code = -8,
                        message = "Ad failed to show: ${fullScreenContentError.message}",
                        ""
                    )
                    callback?.onFailed(space, error)

                    // 通知回调广告已关闭
                    dispatchDismissed(space, callback)

                    // 失败时只有在 dismiss 回调尚未分发时才回调（防止 dismiss+fail 重复分发）
                    if (resultDispatchedFlags[space] != true) {
                        resultDispatchedFlags[space] = true
                        // 失败时通知未获得奖励
                        onFailureUserNotEarn()
                    }
                    // 清除本次展示的标志
                    rewardEarnedFlags.remove(space)
                    resultDispatchedFlags.remove(space)
                }
            }

            override fun onAdShowedFullScreenContent() {
                AdSpaceLog.d("RewardedInterstitialLoader: Ad showed for space: $space")
                // UI 变更（如 onImpression）强制切换到主线程
                AdSpaceThreadDispatcher.postToMain {
                    // The caller's onImpression is tied to the full-screen-shown event, while the
                    // bus Impression event comes from onAdImpression below.
                    callback?.onImpression(space)
                }
            }

            override fun onAdClicked() {
                AdSpaceLog.d("RewardedInterstitialLoader: Ad clicked for space: $space")
                // Clicked, Impression and Paid events carry an empty ad unit ID; the ID used for
                // loading exists only inside loadWithWaterfall's callback.
                getEventBus().emit(AdEvent.Clicked(space, ""))
                // UI 变更（如 onClicked）强制切换到主线程
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onClicked(space)
                }
            }

            override fun onAdImpression() {
                AdSpaceLog.d("RewardedInterstitialLoader: Ad impression for space: $space")
                getEventBus().emit(AdEvent.Impression(space, ""))
            }

            override fun onAdPaid(value: AdValue) {
                AdSpaceLog.d("RewardedInterstitialLoader: Ad paid for space: $space, value: ${value.valueMicros}")
                // The value is converted once, and the same revenue object feeds both the bus
                // event and the caller's onPaid.
                val revenue = AdRevenue.fromAdValue(value)
                getEventBus().emit(
                    AdEvent.Paid(
                        space = space,
                        adUnitId = "",
                        revenue = revenue.value,
                        currencyCode = revenue.currencyCode,
                        precision = revenue.precision
                    )
                )
                // UI 变更（如 onPaid）强制切换到主线程
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onPaid(space, revenue)
                }
            }

            override fun onAdMetadataChanged() {
                super.onAdMetadataChanged()
            }
        }
    }

    /**
     * 尝试下一个 waterfall ID
     * 
     * @param space 广告位
     * @param config 广告位配置
     * @param currentIndex 当前 waterfall 索引
     * @param callback 回调
     */
    private fun tryNextWaterfallId(
        space: String,
        config: AdSpaceConfig,
        currentIndex: Int,
        callback: RewardedInterstitialCallback
    ) {
        // Example: with 2 IDs, a failure at index 1 gives nextIndex 2, which is not below 2, so
        // the space is reported with -9 and its loading mark is cleared.
        val nextIndex = currentIndex + 1
        AdSpaceLog.d("RewardedInterstitialLoader: tryNextWaterfallId - currentIndex: $currentIndex, nextIndex: $nextIndex, total IDs: ${config.ids.size}")
        
        if (nextIndex < config.ids.size) {
            // 还有可用的 ID，继续尝试
            AdSpaceLog.d("RewardedInterstitialLoader: Trying next waterfall ID: $nextIndex/${config.ids.size - 1}")
            loadWithWaterfall(space, config, nextIndex, callback)
        } else {
            // 所有 ID 都已尝试，返回失败
            AdSpaceLog.e("RewardedInterstitialLoader: All waterfall IDs exhausted for space: $space (tried ${config.ids.size} IDs)")
            // onFailed is posted while the mark is removed right away, so a new load for the space
            // can start before the caller's onFailed runs.
            dispatchError(space, callback, -9, "All waterfall IDs exhausted for space: $space")
            loadingSpaces.remove(space)
        }
    }

    /**
     * 分发错误回调（强制切换到主线程）
     * @param space 广告位
     * @param callback 回调
     * @param code 错误码
     * @param message 错误消息
     */
    private fun dispatchError(
        space: String,
        callback: RewardedInterstitialCallback,
        code: Int,
        message: String
    ) {
        val error = RewardedInterstitialError(code, message, "")
        // Posts even when already on main, so onFailed never runs inside the caller's own load
        // call.
        AdSpaceThreadDispatcher.postToMain {
            callback.onFailed(space, error)
        }
    }

    /**
     * 分发广告关闭通知（强制切换到主线程）
     * @param space 广告位
     * @param callback 回调
     */
    private fun dispatchDismissed(
        space: String,
        callback: RewardedInterstitialCallback?
    ) {
        AdSpaceThreadDispatcher.postToMain {
            callback?.onDismissed(space)
        }
    }

    private fun deferLoadUntilAdMobReady(space: String, callback: RewardedInterstitialCallback) {
        // Waits up to 5000 ms. On readiness it calls load again from the top; on timeout it
        // reports -10. The space is not marked loading while waiting, so each repeated load during
        // the wait registers its own deferred retry.
        AdMobReadinessGate.runWhenReady(
            tag = "RewardedInterstitialLoader.load(space=$space)",
            timeoutMs = 5000L,
            onReady = {
                AdSpaceLog.d("RewardedInterstitialLoader: AdMob now ready, retrying load for space: $space")
                load(space, callback)
            },
            onTimeout = {
                dispatchError(space, callback, -10, "Timed out waiting for AdMob initialization")
            }
        )
    }

    private fun deferShowUntilAdMobReady(
        space: String,
        activity: Activity,
        loadIfNotAvailable: Boolean,
        callback: RewardedInterstitialCallback?,
        onUserEarnedReward: () -> Unit,
        onFailureUserNotEarn: () -> Unit
    ) {
        // Mirrors the deferred load with a 5000 ms wait, replaying show with the same arguments.
        // On timeout it reports -10 and then grants the reward, in line with show's other exits
        // for an unavailable SDK or space.
        AdMobReadinessGate.runWhenReady(
            tag = "RewardedInterstitialLoader.show(space=$space)",
            timeoutMs = 5000L,
            onReady = {
                AdSpaceLog.d("RewardedInterstitialLoader: AdMob now ready, retrying show for space: $space")
                show(
                    space = space,
                    activity = activity,
                    loadIfNotAvailable = loadIfNotAvailable,
                    callback = callback,
                    onUserEarnedReward = onUserEarnedReward,
                    onFailureUserNotEarn = onFailureUserNotEarn
                )
            },
            onTimeout = {
                val error = RewardedInterstitialError(
                    code = -10,
                    message = "Timed out waiting for AdMob initialization",
                    ""
                )
                callback?.onFailed(space, error)
                // 超时时发放奖励
                onUserEarnedReward()
            }
        )
    }

    /**
     * 检查 SDK 是否已初始化
     */
    private fun isSDKInitialized(): Boolean {
        // Any exception from getConfigManager counts as not initialized and is logged; no other
        // state is checked.
        return try {
            AdSpaceSdkFacade.getConfigManager()
            true
        } catch (e: Exception) {
            AdSpaceLog.e(e, "RewardedInterstitialLoader: AdSpaceSDK not initialized")
            false
        }
    }

    /**
     * 获取 ConfigManager
     */
    private fun getConfigManager(): ConfigManager = AdSpaceSdkFacade.getConfigManager()

    /**
     * 获取 EventBus
     */
    private fun getEventBus(): EventBus = AdSpaceSdkFacade.getEventBus()

    /**
     * 清除指定广告位的缓存
     */
    fun clearCache(space: String) {
        // Removing the loading mark lets a new load for this space begin while an earlier request
        // may still be outstanding.
        cache.remove(space)
        lastShowTimeCache.remove(space)
        loadingSpaces.remove(space)
        // 清除本次展示遗留的标志位
        rewardEarnedFlags.remove(space)
        resultDispatchedFlags.remove(space)
        AdSpaceLog.d("RewardedInterstitialLoader: Cleared cache for space: $space")
    }

    /**
     * 清除所有缓存
     */
    fun clearAllCache() {
        cache.clear()
        lastShowTimeCache.clear()
        // Resetting to 0 makes the elapsed time in isReady equal to the current epoch
        // milliseconds, which is larger than any realistic interval.
        lastGlobalRewardedInterstitialShowTime = 0L
        loadingSpaces.clear()
        rewardEarnedFlags.clear()
        resultDispatchedFlags.clear()
        AdSpaceLog.d("RewardedInterstitialLoader: Cleared all cache")
    }

    /**
     * 检查广告是否已加载
     */
    fun isLoaded(space: String): Boolean {
        // True once the main-thread success task has stored the ad, and false from the moment
        // showDirectly removes it.
        return cache.containsKey(space)
    }

    /**
     * 检查广告是否可展示（有缓存且通过间隔检查）
     */
    fun isReady(space: String): Boolean {
        // Checked first, so no cache or config lookup happens while AdMob is not ready.
        if (!AdSpaceSdkFacade.isAdMobReady()) {
            return false
        }
        if (!isLoaded(space)) {
            return false
        }

        // load does not check the cache, so a space can hold an ad while a replacement is loading;
        // that combined state reports not ready.
        if (loadingSpaces.contains(space)) {
            return false
        }
        
        val configManager = getConfigManager()
        // A missing config makes the space not ready even when an ad is cached.
        val config = configManager.getSpaceConfig(space) ?: return false
        
        // 检查间隔
        val minInterval = configManager.getMinInterval(space)
        val currentTime = System.currentTimeMillis()
        // Example: a minInterval of 30000 with the last show 20000 ms ago gives 20000 < 30000, so
        // the result is false. At 30000 ms or more it becomes true. minInterval is compared
        // directly to this millisecond difference.
        val timeSinceLastShow = currentTime - lastGlobalRewardedInterstitialShowTime
        
        // 间隔满足才算 ready
        return timeSinceLastShow >= minInterval
    }
}
