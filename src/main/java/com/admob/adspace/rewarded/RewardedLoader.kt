package com.admob.adspace.rewarded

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
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import java.util.concurrent.ConcurrentHashMap

/**
 * Rewarded Loader - Handles rewarded ad loading, caching and display
 */
internal object RewardedLoader {

    // Cache for rewarded ads by space key
    private val cache = ConcurrentHashMap<String, RewardedAd>()

    // Last show time tracking for frequency control
    private val lastShowTimeCache = ConcurrentHashMap<String, Long>()
    @Volatile
    private var lastGlobalRewardedShowTime = 0L

    private val loadingSpaces = ConcurrentHashMap.newKeySet<String>()
    
    // Track reward status for each space during show
    // Key: space, Value: true if user earned reward
    private val rewardEarnedFlags = ConcurrentHashMap<String, Boolean>()
    
    // Track if callback has been called for each space during show
    // Key: space, Value: true if callback already dispatched
    private val resultDispatchedFlags = ConcurrentHashMap<String, Boolean>()
    
    private val eventBus: EventBus
        get() = AdSpaceSdkFacade.getEventBus()

    /**
     * Load rewarded ad for space using the configured ID waterfall
     * Falls back through ids[0] -> ids[1] -> ... -> failure
     */
    fun load(space: String, callback: RewardedCallback) {
        AdSpaceLog.d("RewardedLoader: Loading rewarded for space: $space")

        if (!isSDKInitialized()) {
            dispatchError(space, callback, -1, "AdSpaceSDK not initialized")
            return
        }

        if (!AdSpaceSdkFacade.isAdTypeEnabled(AdsType.REWARD)) {
            dispatchError(space, callback, -3, "Rewarded ads disabled")
            return
        }

        val configManager = getConfigManager()
        val config = configManager.getSpaceConfig(space)
        if (config == null) {
            dispatchError(space, callback, -4, "Space config not found: $space")
            return
        }
        if (!configManager.isSpaceEnabled(space)) {
            dispatchError(space, callback, -5, "Space disabled: $space")
            return
        }

        // Only one waterfall runs per space. A second load for a space that is still loading
        // returns silently, and its callback receives neither onLoaded nor onFailed.
        if (loadingSpaces.contains(space)) {
            AdSpaceLog.d("RewardedLoader: Space already loading, skip: $space")
            return
        }

        // The deferred load reruns every check above once AdMob is ready, so a space disabled in
        // the meantime is still reported as an error.
        if (!AdSpaceSdkFacade.isAdMobReady()) {
            AdSpaceLog.d("RewardedLoader: AdMob not ready, deferring load for space: $space")
            deferLoadUntilAdMobReady(space, callback)
            return
        }

        // Start loading with waterfall IDs
        loadWithWaterfall(space, config, 0, callback)
    }

    /**
     * Load rewarded ad with waterfall fallback mechanism
     */
    private fun loadWithWaterfall(
        space: String,
        config: AdSpaceConfig,
        waterfallIndex: Int,
        callback: RewardedCallback,
    ) {
        AdSpaceLog.d("RewardedLoader: loadWithWaterfall - space: $space, index: $waterfallIndex, total IDs: ${config.ids.size}")

        // Check if we have more IDs to try
        if (waterfallIndex >= config.ids.size) {
            AdSpaceLog.e("RewardedLoader: All waterfall IDs exhausted for space: $space")
            // This is reached only when ids is empty on the first call, for example size 0 at
            // index 0, giving -6. Exhausting a non-empty list is reported by tryNextWaterfallId as
            // -9.
            dispatchError(space, callback, -6, "All waterfall IDs exhausted for space: $space")
            loadingSpaces.remove(space)
            return
        }

        val adUnitId = config.ids[waterfallIndex]
        AdSpaceLog.d("RewardedLoader: Loading from waterfall index: $waterfallIndex/${config.ids.size - 1}, adUnitId: $adUnitId")
        // This runs on every waterfall step. The space stays marked as loading from the first ID
        // until one loads or all are exhausted.
        loadingSpaces.add(space)

        val adRequest = AdRequest.Builder(adUnitId).build()

        RewardedAd.load(adRequest, object : AdLoadCallback<RewardedAd> {
            override fun onAdLoaded(ad: RewardedAd) {
                AdSpaceLog.d("RewardedLoader: Ad loaded successfully for space: $space, index: $waterfallIndex, adUnitId: $adUnitId")
                // Cache ad on main thread for consistency
                AdSpaceThreadDispatcher.postToMain {
                    // The space stops counting as loading in the same task that caches the ad, so
                    // a load in between sees one or the other and starts no duplicate.
                    loadingSpaces.remove(space)
                    // onLoaded is called only after the ad is in the cache. The show-after-load
                    // path in show depends on this, because it reads the ad back from the cache.
                    cache[space] = ad
                    callback.onLoaded(space)
                }

                // Emit event (can be on any thread)
                eventBus.emit(AdEvent.Loaded(space, adUnitId))
            }

            // Every failed ID emits its own Failed event. The callback hears only the final
            // outcome.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                AdSpaceLog.e("RewardedLoader: Ad failed for space: $space, index: $waterfallIndex, adUnitId: $adUnitId, error code: ${adError.code.value}, msg: ${adError.message}")

                // Emit failure event
                eventBus.emit(AdEvent.Failed(space, adUnitId, adError.code.value, adError.message))

                // Try next waterfall ID if available
                tryNextWaterfallId(space, config, waterfallIndex, callback)
            }
        })
    }

    /**
     * Show rewarded ad
     * @param space Ad space identifier
     * @param activity Activity context
     * @param loadIfNotAvailable If true and ad not cached, trigger a load and show once it has loaded
     * @param callback Optional callback for events
     * @param onUserEarnedReward Callback when user earns reward (MAIN THREAD)
     * @param onFailureUserNotEarn Callback when user does NOT earn reward: ad loading failed, AND then ad close (MAIN THREAD)
     */
    fun show(
        space: String,
        activity: Activity,
        loadIfNotAvailable: Boolean = true,
        callback: RewardedCallback? = null,
        onUserEarnedReward: () -> Unit,
        onFailureUserNotEarn: () -> Unit,
    ) {
        AdSpaceLog.d("RewardedLoader: Show rewarded for space: $space, loadIfNotAvailable: $loadIfNotAvailable")

        // When the SDK is uninitialized, the type is disabled, or the space is missing or
        // disabled, show grants the reward without an ad. Load reports the same conditions as
        // errors.
        if (!isSDKInitialized()) {
            AdSpaceLog.d("RewardedLoader: SDK not initialized, granting reward")
            onUserEarnedReward()
            return
        }

        if (!AdSpaceSdkFacade.isAdTypeEnabled(AdsType.REWARD)) {
            AdSpaceLog.d("RewardedLoader: Rewarded ads disabled, granting reward")
            onUserEarnedReward()
            return
        }

        val configManager = getConfigManager()
        val config = configManager.getSpaceConfig(space)
        if (config == null || !configManager.isSpaceEnabled(space)) {
            // If space not exists or is disabled, directly return reward
            AdSpaceLog.d("RewardedLoader: Space not exists or disabled, granting reward: $space")
            onUserEarnedReward()
            return
        }

        if (!AdSpaceSdkFacade.isAdMobReady()) {
            AdSpaceLog.d("RewardedLoader: AdMob not ready, deferring show for space: $space")
            deferShowUntilAdMobReady(space, activity, loadIfNotAvailable, callback, onUserEarnedReward, onFailureUserNotEarn)
            return
        }

        val cached = cache[space]
        if (cached == null) {
            AdSpaceLog.d("RewardedLoader: No ad in cache for space: $space")
            // A load already in flight is not joined. The caller gets onFailureUserNotEarn right
            // away instead.
            if (loadIfNotAvailable && !loadingSpaces.contains(space)) {
                // Trigger load, then show once it has loaded
                AdSpaceLog.d("RewardedLoader: Loading new ad for space: $space")
                // The external callback is not passed to load. Only onFailed is forwarded from
                // this wrapper, and the other events reach it through showDirectly.
                load(space, object : RewardedCallback {
                    override fun onLoaded(space: String) {
                        // Load succeeded, retry showing
                        showDirectly(space, activity, callback, onUserEarnedReward, onFailureUserNotEarn)
                    }

                    override fun onFailed(space: String, error: RewardedError) {
                        // Load failed
                        callback?.onFailed(space, error)
                        onFailureUserNotEarn()
                    }

                    override fun onImpression(space: String) {}
                    override fun onClicked(space: String) {}
                    override fun onUserEarnedReward(space: String, rewardType: String, rewardAmount: Int) {}
                    override fun onDismissed(space: String) {}
                    override fun onPaid(space: String, revenue: AdRevenue) {}
                    override fun onAdLeftApplication(space: String) {}
                })
            } else {
                // No cache:
                // - Either load is not requested
                // - Or a load is already in-flight and we should NOT trigger a new one for the external show call
                onFailureUserNotEarn()
            }
            return
        }

        // Have cache, show directly
        showDirectly(space, activity, callback, onUserEarnedReward, onFailureUserNotEarn)
    }

    /**
     * Directly show ad (assuming it's in cache)
     * Callback Rules:
     * - If user earned reward → call onUserEarnedReward() when ad dismisses
     * - If ad fails to show OR user did not earn reward → call onFailureUserNotEarn() when ad dismisses
     * - Called only once per show attempt
     */
    private fun showDirectly(
        space: String,
        activity: Activity,
        callback: RewardedCallback?,
        onUserEarnedReward: () -> Unit,
        onFailureUserNotEarn: () -> Unit,
    ) {
        val ad = cache[space]
        if (ad == null) {
            // Ad not in cache - call error callback then notify dismissal
            val error = RewardedError(-7, "No ad in cache for space: $space", "")
            callback?.onFailed(space, error)
            onFailureUserNotEarn()
            dispatchDismissed(space, callback)
            return
        }

        // Reset tracking flags for this show attempt
        rewardEarnedFlags[space] = false
        // Flags are reset before the ad is shown, so state left by an earlier show of this space
        // cannot decide this one.
        resultDispatchedFlags[space] = false

        // Set up rewarded ad event callback
        setupRewardedAdEventCallback(ad, space, callback, onUserEarnedReward, onFailureUserNotEarn)

        getConfigManager()

        // Update last show time only on actual show
        val now = System.currentTimeMillis()
        lastGlobalRewardedShowTime = now
        // The global time gates isReady for every space. The per-space time is only stored here
        // and cleared by clearCache and clearAllCache.
        lastShowTimeCache[space] = now

        // Remove from cache
        cache.remove(space)

        // Set OnUserEarnedRewardListener to track when user earns reward
        ad.show(activity) { rewardItem: RewardItem ->
            AdSpaceLog.d("RewardedLoader: User earned reward for space: $space, type: ${rewardItem.type}, amount: ${rewardItem.amount}")
            eventBus.emit(AdEvent.UserEarnedReward(space, rewardItem.type, rewardItem.amount))
            callback?.onUserEarnedReward(space, rewardItem.type, rewardItem.amount)
            
            // Track that user earned reward - don't call callback yet, wait for dismiss
            rewardEarnedFlags[space] = true
        }
    }

    /**
     * Set up rewarded ad event callback
     * Tracks user reward status and dispatches callbacks on ad dismiss:
     * - If reward earned → onUserEarnedReward()
     * - If failed OR no reward → onFailureUserNotEarn()
     */
    private fun setupRewardedAdEventCallback(
        ad: RewardedAd,
        space: String,
        callback: RewardedCallback?,
        onUserEarnedReward: () -> Unit,
        onFailureUserNotEarn: () -> Unit,
    ) {
        val adEventCallback = object : RewardedAdEventCallback {
            override fun onAdDismissedFullScreenContent() {
                AdSpaceLog.d("RewardedLoader: Ad dismissed for space: $space, earned=${rewardEarnedFlags[space]}")

                // Reading the flag inside the posted block lets a reward-listener write made
                // before this post be counted.
                AdSpaceThreadDispatcher.postToMain {
                    // Call dismiss callback
                    callback?.onDismissed(space)
                    
                    // Dispatch result: user earned or not (called only once per show)
                    if (resultDispatchedFlags[space] != true) {
                        // The flag is set before either result callback runs, so only one of
                        // onUserEarnedReward or onFailureUserNotEarn fires per show.
                        resultDispatchedFlags[space] = true
                        
                        val userEarned = rewardEarnedFlags[space] ?: false
                        if (userEarned) {
                            // Case 1: User earned reward
                            onUserEarnedReward()
                        } else {
                            // Case 2: User did NOT earn reward - ad dismissed without reward
                            onFailureUserNotEarn()
                        }
                    }
                    
                    // Clean up tracking flags
                    rewardEarnedFlags.remove(space)
                    resultDispatchedFlags.remove(space)
                }
            }

            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                AdSpaceLog.e("RewardedLoader: Ad failed to show for space: $space, error: $fullScreenContentError")

                // Order on show failure: onFailed with -8, then onDismissed, then
                // onFailureUserNotEarn. The reward flag is ignored here.
                AdSpaceThreadDispatcher.postToMain {
                    // Call error callback
                    val error = RewardedError(-8, "Ad failed to show: ${fullScreenContentError.message}", "")
                    callback?.onFailed(space, error)
                    
                    // Notify dismissal
                    dispatchDismissed(space, callback)
                    
                    // Call failure callback - ad failed to show, user did NOT earn
                    if (resultDispatchedFlags[space] != true) {
                        resultDispatchedFlags[space] = true
                        onFailureUserNotEarn()
                    }
                    
                    // Clean up tracking flags
                    rewardEarnedFlags.remove(space)
                    resultDispatchedFlags.remove(space)
                }
            }

            override fun onAdShowedFullScreenContent() {
                AdSpaceLog.d("RewardedLoader: Ad showed for space: $space")

                AdSpaceThreadDispatcher.postToMain {
                    callback?.onImpression(space)
                }
            }

            override fun onAdClicked() {
                AdSpaceLog.d("RewardedLoader: Ad clicked for space: $space")
                eventBus.emit(AdEvent.Clicked(space, ""))

                AdSpaceThreadDispatcher.postToMain {
                    callback?.onClicked(space)
                }
            }

            override fun onAdImpression() {
                AdSpaceLog.d("RewardedLoader: Ad impression for space: $space")
                eventBus.emit(AdEvent.Impression(space, ""))
            }

            override fun onAdPaid(value: AdValue) {
                AdSpaceLog.d("RewardedLoader: Ad paid for space: $space, value: ${value.valueMicros}")

                val adRevenue = AdRevenue.fromAdValue(value)
                eventBus.emit(AdEvent.Paid(space, "", adRevenue.value, adRevenue.currencyCode, adRevenue.precision))

                AdSpaceThreadDispatcher.postToMain {
                    callback?.onPaid(space, adRevenue)
                }
            }
        }

        // showDirectly assigns this callback before ad.show, so dismissal and failure events from
        // the show are delivered to it.
        ad.adEventCallback = adEventCallback
    }

    /**
     * Try next waterfall ID when current one fails
     */
    private fun tryNextWaterfallId(
        space: String,
        config: AdSpaceConfig,
        currentIndex: Int,
        callback: RewardedCallback,
    ) {
        // For ids of size 3, indexes 0, 1 and 2 are tried in order. A failure at index 2 gives
        // nextIndex 3 and ends with -9.
        val nextIndex = currentIndex + 1
        AdSpaceLog.d("RewardedLoader: tryNextWaterfallId - currentIndex: $currentIndex, nextIndex: $nextIndex, total IDs: ${config.ids.size}")
        
        if (nextIndex < config.ids.size) {
            AdSpaceLog.d("RewardedLoader: Trying next waterfall ID: $nextIndex/${config.ids.size - 1}")
            loadWithWaterfall(space, config, nextIndex, callback)
        } else {
            AdSpaceLog.e("RewardedLoader: All waterfall IDs exhausted for space: $space (tried ${config.ids.size} IDs)")
            dispatchError(space, callback, -9, "All waterfall IDs exhausted for space: $space")
            // Clearing the loading mark after the error is posted allows the next load call to
            // start a fresh waterfall from index 0.
            loadingSpaces.remove(space)
        }
    }

    /**
     * Error codes used by load are -1, -3, -4, -5, -6, -9 and -10. They are always delivered on
     * the main thread.
     */
    private fun dispatchError(space: String, callback: RewardedCallback, code: Int, message: String) {
        val error = RewardedError(code, message, "")

        AdSpaceThreadDispatcher.postToMain {
            callback.onFailed(space, error)
        }
    }

    private fun dispatchDismissed(space: String, callback: RewardedCallback?) {
        AdSpaceThreadDispatcher.postToMain {
            callback?.onDismissed(space)
        }
    }

    private fun deferLoadUntilAdMobReady(space: String, callback: RewardedCallback) {
        // Waits up to 5000 ms for AdMob. On timeout the load fails with -10.
        AdMobReadinessGate.runWhenReady(
            "RewardedLoader.load(space=$space)",
            5000L,
            {
                AdSpaceLog.d("RewardedLoader: AdMob now ready, retrying load for space: $space")
                load(space, callback)
            },
            {
                dispatchError(space, callback, -10, "Timed out waiting for AdMob initialization")
            }
        )
    }

    private fun deferShowUntilAdMobReady(
        space: String,
        activity: Activity,
        loadIfNotAvailable: Boolean,
        callback: RewardedCallback?,
        onUserEarnedReward: () -> Unit,
        onFailureUserNotEarn: () -> Unit,
    ) {
        AdMobReadinessGate.runWhenReady(
            "RewardedLoader.show(space=$space)",
            5000L,
            {
                AdSpaceLog.d("RewardedLoader: AdMob now ready, retrying show for space: $space")
                // The retried show goes through all the gates again, including another deferral if
                // AdMob is still not ready.
                show(space, activity, loadIfNotAvailable, callback, onUserEarnedReward, onFailureUserNotEarn)
            },
            {
                // On timeout the caller sees onFailed with -10 and is then granted the reward.
                // This runs without posting to the main thread.
                val error = RewardedError(-10, "Timed out waiting for AdMob initialization", "")
                callback?.onFailed(space, error)
                onUserEarnedReward()
            }
        )
    }

    private fun isSDKInitialized(): Boolean {
        return try {
            // Initialization is detected only by whether getConfigManager throws.
            AdSpaceSdkFacade.getConfigManager()
            true
        } catch (e: Exception) {
            AdSpaceLog.e(e, "RewardedLoader: AdSpaceSDK not initialized")
            false
        }
    }

    private fun getConfigManager(): ConfigManager {
        return AdSpaceSdkFacade.getConfigManager()
    }

    fun clearCache(space: String) {
        cache.remove(space)
        lastShowTimeCache.remove(space)
        // Dropping the loading mark lets a new load start even if an earlier request for this
        // space has not yet returned.
        loadingSpaces.remove(space)
        rewardEarnedFlags.remove(space)
        resultDispatchedFlags.remove(space)
        AdSpaceLog.d("RewardedLoader: Cleared cache for space: $space")
    }

    fun clearAllCache() {
        cache.clear()
        lastShowTimeCache.clear()
        // With the global time back at 0, the interval check in isReady passes on the next call.
        lastGlobalRewardedShowTime = 0L
        loadingSpaces.clear()
        rewardEarnedFlags.clear()
        resultDispatchedFlags.clear()
        AdSpaceLog.d("RewardedLoader: Cleared all cache")
    }

    /**
     * Check if a rewarded ad is loaded and ready for specific space
     */
    fun isLoaded(space: String): Boolean {
        return cache.containsKey(space)
    }

    /**
     * Check if a rewarded ad is ready to show for specific space
     */
    fun isReady(space: String): Boolean {
        // Check if AdMob is initialized first
        if (!AdSpaceSdkFacade.isAdMobReady()) return false
        if (!isLoaded(space)) return false
        // This check fails if a new waterfall for the space has started since the cached ad
        // loaded.
        if (loadingSpaces.contains(space)) return false

        val configManager = getConfigManager()
        val config = configManager.getSpaceConfig(space)
        if (config == null) return false

        // Check min interval since the last rewarded show
        val minInterval = configManager.getMinInterval(space)
        // This uses the global time, not the per-space time. With minInterval 30000 and the last
        // rewarded show 10000 ms ago, 10000 < 30000 and the result is false. If nothing has been
        // shown yet, the time since 0 is large and the check passes.
        val timeSinceLastShow = System.currentTimeMillis() - lastGlobalRewardedShowTime
        return timeSinceLastShow >= minInterval
    }
}
