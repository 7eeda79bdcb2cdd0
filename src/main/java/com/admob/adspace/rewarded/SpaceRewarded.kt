/*
 * Gates rewarded-ad preloading and showing on three checks in order: the SDK is initialized, the
 * reward ad type is enabled, and the space has a config and is enabled. Only then does it hand off
 * to RewardedLoader. When a check fails, preload reports a negative error code, while show grants
 * the reward at once instead. Callbacks passed to the loader are wrapped so each event is logged
 * and forwarded on the main thread. Callbacks that preload invokes itself run directly on the
 * caller's thread.
 */
package com.admob.adspace.rewarded

import android.app.Activity
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.banner.AdRevenue
import com.admob.adspace.config.AdsType
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.logging.AdSpaceLog

object SpaceRewarded {
    /**
     * Each failed check calls onFailed synchronously and returns, so RewardedLoader.load is
     * reached only when all three checks pass.
     */
    fun preload(
        space: String,
        forceRefresh: Boolean = false,
        callback: RewardedCallback,
    ) {
        // 检查SDK是否已初始化
        if (!isSDKInitialized()) {
            AdSpaceLog.e("AdSpaceSDK not initialized")
            // Code -1 marks the SDK as not initialized.
            callback.onFailed(space, RewardedError(-1, "AdSpaceSDK not initialized", ""))
            return
        }

        // 检查广告类型是否启用
        if (!AdSpaceSDK.isAdTypeEnabled(AdsType.REWARD)) {
            AdSpaceLog.w("SpaceBanner: reward ads disabled all")
            // The loader's codes: -3 type disabled, -4 no config, -5 space disabled.
            callback.onFailed(
                space,
                RewardedError(-3, "AdSpaceSDK reward ads disabled all", "")
            )
            return
        }

        // 检查栏位配置
        val configManager = AdSpaceSDK.getConfigManager()
        val spaceConfig = configManager.getSpaceConfig(space)
        // The space must both have a config and be enabled; if either is missing, preload fails
        // with code -4 or -5.
        if (spaceConfig != null && configManager.isSpaceEnabled(space)) {
            // With forceRefresh false and an ad already loaded, the load is skipped; with
            // forceRefresh true, a new load starts even if one is cached.
            if (forceRefresh || !RewardedLoader.isLoaded(space)) {
                // Only the loader gets the wrapped callback, so loader events reach the caller on
                // the main thread.
                RewardedLoader.load(space, wrapCallback(space, callback))
            } else {
                AdSpaceLog.d("Rewarded ad already loaded for space: $space")
                // This is called directly rather than through wrapCallback, so it runs on the
                // caller's thread and skips the wrapper's log.
                callback.onLoaded(space)
            }
        } else {
            AdSpaceLog.w("SpaceBanner: Space not exists or disabled: $space")
            // For example, a missing config gives code -4; a config that exists but is disabled
            // gives -5.
            callback.onFailed(
                space,
                RewardedError(if (spaceConfig == null) -4 else -5, "AdSpaceSDK Space not exists or disabled: $space", "")
            )
        }
    }

    /**
     * The callback is optional here. Unlike preload, a failed gate grants the reward rather than
     * reporting an error.
     */
    fun show(
        space: String,
        activity: Activity,
        loadIfNotAvailable: Boolean = true,
        callback: RewardedCallback? = null,
        onUserEarnedReward: () -> Unit,
        onFailureUserNotEarn: () -> Unit
    ) {
        // 检查SDK是否已初始化，如果未初始化则默认给予奖励
        if (!isSDKInitialized()) {
            AdSpaceLog.d("SpaceRewarded: SDK not initialized, granting reward")
            // The reward lambda runs synchronously with no ad shown. No callback event fires and
            // onFailureUserNotEarn is not called.
            onUserEarnedReward()
            return
        }

        // 检查广告类型是否启用，如果未启用则默认给予奖励
        if (!AdSpaceSDK.isAdTypeEnabled(AdsType.REWARD)) {
            AdSpaceLog.d("SpaceRewarded: Reward ads disabled, granting reward")
            onUserEarnedReward()
            return
        }

        // 检查栏位配置，如果未配置或禁用则默认给予奖励
        val configManager = AdSpaceSDK.getConfigManager()
        val spaceConfig = configManager.getSpaceConfig(space)
        if (spaceConfig == null || !configManager.isSpaceEnabled(space)) {
            AdSpaceLog.d("SpaceRewarded: Space not exists or disabled, granting reward: $space")
            // A null config or a disabled space both grant the reward immediately and skip the
            // loader.
            onUserEarnedReward()
            return
        }

        // Only the callback is wrapped. The two lambdas go to the loader unchanged, so which
        // thread they run on is decided there.
        RewardedLoader.show(
            space,
            activity,
            loadIfNotAvailable,
            wrapCallback(space, callback),
            onUserEarnedReward,
            onFailureUserNotEarn
        )
    }

    fun isLoaded(space: String): Boolean = RewardedLoader.isLoaded(space)
    fun isReady(space: String): Boolean = RewardedLoader.isReady(space)
    fun clearCache(space: String? = null) {
        // Because RewardedLoader.clearCache returns Unit, which is never null, clearAllCache runs
        // only when space is null.
        space?.let { RewardedLoader.clearCache(it) } ?: RewardedLoader.clearAllCache()
    }

    /**
     * 包装回调，确保所有回调都回到主线程执行
     */
    private fun wrapCallback(
        space: String,
        callback: RewardedCallback?
    ): RewardedCallback {
        // Each override's space parameter shadows the outer one, so logs and forwarding use the
        // value the loader reports.
        return object : RewardedCallback {
            override fun onLoaded(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    AdSpaceLog.d("Rewarded ad loaded for space: $space")
                    // With a null callback, events are still logged on the main thread but go no
                    // further.
                    callback?.onLoaded(space)
                }
            }

            override fun onFailed(space: String, error: RewardedError) {
                AdSpaceThreadDispatcher.postToMain {
                    AdSpaceLog.e("Rewarded ad failed for space: $space, error: $error")
                    callback?.onFailed(space, error)
                }
            }

            override fun onImpression(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    AdSpaceLog.d("Rewarded ad impression for space: $space")
                    callback?.onImpression(space)
                }
            }

            override fun onClicked(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    AdSpaceLog.d("Rewarded ad clicked for space: $space")
                    callback?.onClicked(space)
                }
            }

            override fun onPaid(space: String, revenue: AdRevenue) {
                AdSpaceThreadDispatcher.postToMain {
                    AdSpaceLog.d("Rewarded ad revenue paid for space: $space, revenue: $revenue")
                    callback?.onPaid(space, revenue)
                }
            }

            override fun onDismissed(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    AdSpaceLog.d("Rewarded ad dismissed for space: $space")
                    callback?.onDismissed(space)
                }
            }

            override fun onAdLeftApplication(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    AdSpaceLog.d("Rewarded ad left application for space: $space")
                    callback?.onAdLeftApplication(space)
                }
            }

            /**
             * This is the loader-reported reward event with its type and amount. It is separate
             * from the onUserEarnedReward lambda given to show.
             */
            override fun onUserEarnedReward(space: String, rewardType: String, rewardAmount: Int) {
                AdSpaceThreadDispatcher.postToMain {
                    AdSpaceLog.d("User earned reward for space: $space, type: $rewardType, amount: $rewardAmount")
                    callback?.onUserEarnedReward(space, rewardType, rewardAmount)
                }
            }
        }
    }

    /**
     * 检查SDK是否已初始化
     */
    private fun isSDKInitialized(): Boolean {
        // The SDK counts as initialized if fetching the config manager succeeds. Any Exception is
        // logged with its message and mapped to false.
        return try {
            AdSpaceSDK.getConfigManager()
            true
        } catch (e: Exception) {
            AdSpaceLog.e("AdSpaceSDK not initialized: ${e.message}")
            false
        }
    }
}
