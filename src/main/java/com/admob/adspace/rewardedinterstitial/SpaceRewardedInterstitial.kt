package com.admob.adspace.rewardedinterstitial

import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.banner.AdRevenue
import com.admob.adspace.config.AdsType
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.logging.AdSpaceLog

/**
 * Public singleton for rewarded interstitial ad operations
 * Provides simple API for SDK consumers
 */
object SpaceRewardedInterstitial {

    /**
     * Preload a rewarded interstitial for the specified space
     * @param space Unique identifier for this placement
     * @param forceRefresh If true, force reload even if cached
     * @param callback Callback for load events
     */
    fun preload(
        space: String,
        forceRefresh: Boolean = false,
        callback: RewardedInterstitialCallback
    ) {
        AdSpaceLog.d("SpaceRewardedInterstitial: Preloading rewarded interstitial for space: $space, forceRefresh: $forceRefresh")

        // Check if SDK is initialized
        if (!isSDKInitialized()) {
            // Early failures call the raw callback directly on the caller's thread, not through
            // the main-thread wrapper.
            val error = RewardedInterstitialError(
                code = RewardedInterstitialError.SDK_NOT_INITIALIZED,
                message = "AdSpaceSDK not initialized",
                adUnitId = ""
            )
            callback.onFailed(space, error)
            return
        }

        // Check if reward interstitial ads are enabled
        if (!AdSpaceSDK.isAdTypeEnabled(AdsType.REWARD_INTER)) {
            AdSpaceLog.w("SpaceRewardedInterstitial: reward interstitial ads disabled all")
            // The loader's codes: -3 type disabled, -4 no config, -5 space disabled.
            val error = RewardedInterstitialError(
                code = -3,
                message = "Rewarded interstitial ads disabled all",
                adUnitId = ""
            )
            callback.onFailed(space, error)
            return
        }

        val configManager = AdSpaceSDK.getConfigManager()
        val config = configManager.getSpaceConfig(space)

        // A space must both have a config and be enabled; either missing fails the preload.
        if (config == null || !configManager.isSpaceEnabled(space)) {
            AdSpaceLog.w("SpaceRewardedInterstitial: Space not exists or disabled: $space")
            val error = RewardedInterstitialError(
                code = if (config == null) -4 else -5,
                message = "Space not exists or disabled: $space",
                adUnitId = ""
            )
            callback.onFailed(space, error)
            return
        }

        // Check if already cached and not forcing refresh
        if (!forceRefresh && RewardedInterstitialLoader.isLoaded(space)) {
            AdSpaceLog.d("SpaceRewardedInterstitial: Using cache for space: $space")
            callback.onLoaded(space)
            return
        }

        // Wrap callback to ensure it runs on main thread
        val wrappedCallback = wrapCallback(space, callback)

        // Load the rewarded interstitial
        RewardedInterstitialLoader.load(
            space = space,
            callback = wrappedCallback
        )
    }

    /**
     * Show a rewarded interstitial for the specified space
     * If not loaded, will attempt to load it first (if loadIfNotAvailable = true)
     * @param space Unique identifier for this placement
     * @param activity Activity context to show the rewarded interstitial from
     * @param loadIfNotAvailable If true, load if not cached before showing
     * @param callback Optional callback for show events
     * @param onUserEarnedReward Callback invoked when user earns reward
     * @param onFailureUserNotEarn Callback invoked when user doesn't earn reward
     */
    fun show(
        space: String,
        activity: android.app.Activity,
        loadIfNotAvailable: Boolean = true,
        callback: RewardedInterstitialCallback? = null,
        onUserEarnedReward: () -> Unit,
        onFailureUserNotEarn: () -> Unit
    ) {
        AdSpaceLog.d("SpaceRewardedInterstitial: Showing rewarded interstitial for space: $space")

        // Check if SDK is initialized
        if (!isSDKInitialized()) {
            // Each early exit in show grants the reward without showing an ad;
            // onFailureUserNotEarn is never called on these paths.
            AdSpaceLog.d("SpaceRewardedInterstitial: SDK not initialized, granting reward")
            onUserEarnedReward()
            return
        }

        // Check if reward interstitial ads are enabled
        if (!AdSpaceSDK.isAdTypeEnabled(AdsType.REWARD_INTER)) {
            AdSpaceLog.d("SpaceRewardedInterstitial: Reward interstitial ads disabled, granting reward")
            onUserEarnedReward()
            return
        }

        // Check config and space enablement
        val configManager = AdSpaceSDK.getConfigManager()
        val config = configManager.getSpaceConfig(space)
        if (config == null || !configManager.isSpaceEnabled(space)) {
            AdSpaceLog.d("SpaceRewardedInterstitial: Space not exists or disabled, granting reward: $space")
            onUserEarnedReward()
            return
        }

        // Wrap callback to ensure it runs on main thread
        val wrappedCallback = wrapCallback(space, callback)

        // Show the rewarded interstitial
        RewardedInterstitialLoader.show(
            space = space,
            activity = activity,
            loadIfNotAvailable = loadIfNotAvailable,
            callback = wrappedCallback,
            onUserEarnedReward = onUserEarnedReward,
            onFailureUserNotEarn = onFailureUserNotEarn
        )
    }

    /**
     * Check if a rewarded interstitial is loaded in cache
     * @param space Unique identifier for this placement
     * @return true if ad is loaded, false otherwise
     */
    fun isLoaded(space: String): Boolean {
        return RewardedInterstitialLoader.isLoaded(space)
    }

    /**
     * Check if a rewarded interstitial is ready to show
     * @param space Unique identifier for this placement
     * @return true if ad is ready to show, false otherwise
     */
    fun isReady(space: String): Boolean {
        return RewardedInterstitialLoader.isReady(space)
    }

    /**
     * Clear cache for the specified space
     * @param space Unique identifier for this placement, or null to clear all
     */
    fun clearCache(space: String? = null) {
        // A null space clears every cached space, not just one.
        if (space == null) {
            RewardedInterstitialLoader.clearAllCache()
            AdSpaceLog.d("SpaceRewardedInterstitial: Cleared all cache")
        } else {
            RewardedInterstitialLoader.clearCache(space)
            AdSpaceLog.d("SpaceRewardedInterstitial: Cleared cache for space: $space")
        }
    }

    // ========== Private Helper Methods ==========

    /**
     * Wrap callback to ensure it runs on main thread
     */
    private fun wrapCallback(space: String, callback: RewardedInterstitialCallback?): RewardedInterstitialCallback {
        // A null callback still gets a wrapper, so the loader always receives a non-null callback
        // and events are silently dropped. Every event is posted, even from the main thread, so
        // delivery always happens after the loader's call returns.
        return object : RewardedInterstitialCallback {
            override fun onLoaded(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onLoaded(space)
                }
            }

            override fun onFailed(space: String, error: RewardedInterstitialError) {
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onFailed(space, error)
                }
            }

            override fun onImpression(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onImpression(space)
                }
            }

            override fun onClicked(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onClicked(space)
                }
            }

            override fun onPaid(space: String, revenue: AdRevenue) {
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onPaid(space, revenue)
                }
            }

            override fun onDismissed(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onDismissed(space)
                }
            }

            override fun onUserEarnedReward(space: String, rewardType: String, rewardAmount: Int) {
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onUserEarnedReward(space, rewardType, rewardAmount)
                }
            }

            override fun onAdLeftApplication(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onAdLeftApplication(space)
                }
            }
        }
    }

    /**
     * Check if AdSpaceSDK is initialized
     */
    private fun isSDKInitialized(): Boolean {
        // Initialization is detected by whether getConfigManager throws; any Exception counts as
        // not initialized and is logged as an error.
        return try {
            AdSpaceSDK.getConfigManager()
            true
        } catch (e: Exception) {
            AdSpaceLog.e(e, "SpaceRewardedInterstitial: AdSpaceSDK not initialized")
            false
        }
    }
}
