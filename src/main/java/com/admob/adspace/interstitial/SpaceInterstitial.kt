package com.admob.adspace.interstitial

import android.app.Activity
import android.view.View
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.banner.AdRevenue
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.logging.AdSpaceLog

/**
 * Public facade for interstitial ad operations in the AdSpace SDK.
 *
 * Callbacks passed to the loader are wrapped so that they are dispatched
 * on the Android Main Thread via [AdSpaceThreadDispatcher].
 */
object SpaceInterstitial {

    /**
     * Preload an interstitial ad for a space.
     *
     * @param space Space identifier
     * @param forceRefresh If true, bypass cache and load fresh ad
     * @param callback Optional callback for load events
     */
    fun preload(
        space: String,
        forceRefresh: Boolean = false,
        callback: InterstitialCallback? = null
    ) {
        AdSpaceLog.d("SpaceInterstitial: Preloading interstitial for space: $space, forceRefresh: $forceRefresh")

        // Early returns post the callback to the main thread too, like the wrapper does.
        if (!isSDKInitialized()) {
            val error = InterstitialError(-1, "AdSpaceSDK not initialized", "")
            AdSpaceThreadDispatcher.postToMain { callback?.onFailed(space, error) }
            return
        }

        if (forceRefresh) {
            // A forced refresh asks the loader to load even when the space already holds a loaded
            // ad.
            InterstitialLoader.load(space, callback.wrapCallback(space))
            return
        }

        if (InterstitialLoader.isLoaded(space)) {
            AdSpaceLog.d("SpaceInterstitial: Using cache for space: $space")
            // A cached ad counts as a successful preload. onLoaded is posted to the main thread
            // and nothing is loaded.
            AdSpaceThreadDispatcher.postToMain { callback?.onLoaded(space) }
            return
        }

        // The wrapper is built even when callback is null, so the loader always gets a non-null
        // callback.
        InterstitialLoader.load(space, callback.wrapCallback(space))
    }

    /**
     * Show an interstitial ad with automatic loading if not available.
     *
     * **Usage:**
     * ```kotlin
     * // Simple - show loading dialog, auto-reload on fail
     * SpaceInterstitial.show(
     *     space = "interstitial_main_screen",
     *     activity = this,
     *     loadIfNotAvailable = true,
     *     showLoading = true,
     *     nextAction = { navigateToNextScreen() }
     * )
     *
     * // Use cached ad, no loading dialog
     * SpaceInterstitial.show(
     *     space = "interstitial_home_screen",
     *     activity = this,
     *     loadIfNotAvailable = false,
     *     showLoading = false,
     *     nextAction = { navigateToNextScreen() }
     * )
     * ```
     *
     * **Behavior:**
     * - Cache available + showLoading=false: show immediately -> nextAction on dismiss
     * - Cache available + showLoading=true: show loading -> show ad -> nextAction on dismiss
     * - Cache empty + loadIfNotAvailable=true: load -> show loading -> show ad -> nextAction on dismiss
     * - Cache empty + loadIfNotAvailable=false: nextAction immediately (no ad)
     *
     * @param space Space identifier
     * @param activity Activity to show the ad in
     * @param forceShow If false: check cache -> load if needed. If true: load immediately.
     * @param loadIfNotAvailable If true: auto-load when cache is empty. If false: skip ad entirely.
     * @param showLoading If true: show a fullscreen dimmed loading dialog while loading.
     *                    If false: load silently without any UI overlay.
     * @param customLoadingView Optional custom loading View. Overrides default fullscreen dialog.
     * @param callback Optional callback for interstitial events
     * @param nextAction Code to run AFTER ad closes or if ad fails to load
     */
    fun show(
        space: String,
        activity: Activity,
        forceShow: Boolean = false,
        loadIfNotAvailable: Boolean = true,
        showLoading: Boolean = true,
        customLoadingView: View? = null,
        callback: InterstitialCallback? = null,
        nextAction: () -> Unit
    ) {
        AdSpaceLog.d("SpaceInterstitial: Showing interstitial for space: $space, forceShow: $forceShow")

        // Without the SDK no ad can show. The failure is reported and nextAction still runs, so
        // the caller's flow goes on.
        if (!isSDKInitialized()) {
            val error = InterstitialError(-1, "AdSpaceSDK not initialized", "")
            AdSpaceThreadDispatcher.postToMain { callback?.onFailed(space, error) }
            dispatchNextAction(nextAction)
            return
        }

        // Only the callback is wrapped here. nextAction is passed as is, and the loader decides
        // when and where it runs.
        InterstitialLoader.show(
            space = space,
            activity = activity,
            forceShow = forceShow,
            loadIfNotAvailable = loadIfNotAvailable,
            showLoading = showLoading,
            customLoadingView = customLoadingView,
            callback = callback.wrapCallback(space),
            nextAction = nextAction
        )
    }

    private fun dispatchNextAction(nextAction: () -> Unit) {
        // nextAction is sent through the dispatcher, which this file's own doc names as the route
        // to the main thread.
        AdSpaceThreadDispatcher.postToMain {
            nextAction()
        }
    }

    /**
     * Check if an interstitial is loaded and ready to show.
     *
     * @param space Space identifier
     * @return True if ad is loaded and ready
     */
    fun isLoaded(space: String): Boolean {
        return InterstitialLoader.isLoaded(space)
    }

    /**
     * Check if an interstitial is ready to show.
     *
     * @param space Space identifier
     * @return True if ad is ready
     */
    fun isReady(space: String): Boolean {
        return InterstitialLoader.isReady(space)
    }

    /**
     * Clear cache for a specific space or all spaces.
     *
     * @param space Space identifier (null for all spaces)
     */
    fun clearCache(space: String? = null) {
        // A null space clears every space's cache. A non-null space clears only that one.
        if (space == null) {
            InterstitialLoader.clearAllCache()
            AdSpaceLog.d("SpaceInterstitial: Cleared all cache")
        } else {
            InterstitialLoader.clearCache(space)
            AdSpaceLog.d("SpaceInterstitial: Cleared cache for space: $space")
        }
    }

    /**
     * Wrap callback to guarantee Main Thread dispatch.
     */
    private fun InterstitialCallback?.wrapCallback(space: String): InterstitialCallback {
        // Each event is posted to the main thread. A null original callback turns each posted call
        // into a no-op. The space passed on is the one the loader supplies, not the one given to
        // wrapCallback.
        return object : InterstitialCallback() {
            override fun onLoaded(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    this@wrapCallback?.onLoaded(space)
                }
            }

            override fun onFailed(space: String, error: InterstitialError) {
                AdSpaceThreadDispatcher.postToMain {
                    this@wrapCallback?.onFailed(space, error)
                }
            }

            override fun onImpression(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    this@wrapCallback?.onImpression(space)
                }
            }

            override fun onClicked(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    this@wrapCallback?.onClicked(space)
                }
            }

            override fun onPaid(space: String, revenue: AdRevenue) {
                AdSpaceThreadDispatcher.postToMain {
                    this@wrapCallback?.onPaid(space, revenue)
                }
            }

            override fun onDismissed(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    this@wrapCallback?.onDismissed(space)
                }
            }

            override fun onAdLeftApplication(space: String) {
                AdSpaceThreadDispatcher.postToMain {
                    this@wrapCallback?.onAdLeftApplication(space)
                }
            }
        }
    }

    /**
     * Only whether getConfigManager() throws matters; its result is discarded. Any Exception
     * counts as not initialized.
     */
    private fun isSDKInitialized(): Boolean = try {
        AdSpaceSDK.getConfigManager()
        true
    } catch (e: Exception) {
        AdSpaceLog.e(e, "SpaceInterstitial: AdSpaceSDK not initialized")
        false
    }
}
