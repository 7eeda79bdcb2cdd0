package com.admob.adspace.nativead

import android.view.View
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.config.AdsType
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.AdEventListener
import com.admob.adspace.core.logging.AdSpaceLog
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Public facade for native ad operations.
 *
 * Callbacks are delivered on the main thread.
 *
 * Usage:
 * ```
 * // Preload
 * SpaceNativeAd.preload("main_feed", isFullScreen = false)
 *
 * // Display (at list item position)
 * SpaceNativeAd.display("main_feed", nativeAdView, object : NativeAdCallback {
 *     override fun onLoaded(view: NativeAdView, ad: NativeAd, space: String) { }
 *     override fun onFailed(space: String, error: NativeAdError) { }
 *     override fun onImpression(space: String) { }
 *     override fun onClicked(space: String) { }
 *     override fun onPaid(space: String, revenue: NativeAdRevenue) { }
 * })
 * ```
 */
object SpaceNativeAd {

    // ================================================================
    //  PRELOAD
    // ================================================================

    /**
     * Preload a single native ad for the given space.
     *
     * Callbacks are delivered on the main thread.
     *
     * @param space Native ad space name (must have a space config)
     * @param isFullScreen true for fullscreen native, false for inline (default)
     * @param callback Optional preload result callback
     */
    fun preload(
        space: String,
        isFullScreen: Boolean = false,
        callback: NativeAdPreloadCallback? = null
    ) {
        preloadMultiple(space, count = 1, isFullScreen, callback)
    }

    /**
     * Preload multiple native ads for the given space.
     *
     * Count is clamped to [1, 5]. The loads run one after another, because the loader drops a
     * second load for a space while one runs.
     *
     * @param space Native ad space name
     * @param count Number of ads to preload (1-5)
     * @param isFullScreen true for fullscreen, false for inline
     * @param callback Optional preload result callback
     */
    fun preloadMultiple(
        space: String,
        count: Int,
        isFullScreen: Boolean = false,
        callback: NativeAdPreloadCallback? = null
    ) {
        AdSpaceLog.d("SpaceNativeAd: preloadMultiple space=$space, count=$count")

        if (!isSDKInitialized()) {
            // Error codes used here are -1 not initialized, -2 disabled, -3 space disabled, -4 no
            // config, -6 all loads failed, and -7 empty cache or timeout.
            val error = NativeAdError(-1, "SDK not initialized")
            // Even early failures are posted, so the callback never runs inside the preload call
            // itself.
            AdSpaceThreadDispatcher.postToMain { callback?.onPreloadFailed(space, error) }
            return
        }

        if (!AdSpaceSDK.isAdTypeEnabled(AdsType.NATIVE)) {
            val error = NativeAdError(-2, "Native ad type disabled globally")
            AdSpaceThreadDispatcher.postToMain { callback?.onPreloadFailed(space, error) }
            return
        }

        val configManager = AdSpaceSDK.configManager
        // A missing config (-4) is reported before a disabled space (-3).
        if (configManager.getSpaceConfig(space) == null) {
            val error = NativeAdError(-4, "Space config not found: $space")
            AdSpaceThreadDispatcher.postToMain { callback?.onPreloadFailed(space, error) }
            return
        }
        if (!configManager.isSpaceEnabled(space)) {
            val error = NativeAdError(-3, "Space disabled: $space")
            AdSpaceThreadDispatcher.postToMain { callback?.onPreloadFailed(space, error) }
            return
        }

        if (!AdSpaceSDK.isAdMobReady()) {
            AdSpaceLog.d("SpaceNativeAd: AdMob not ready, deferring preload for space: $space")
            deferPreloadUntilAdMobReady(space, count, isFullScreen, callback)
            return
        }

        // Clamping happens after the deferral, so a deferred call keeps the raw count until it is
        // retried. For example, 0 becomes 1 and 9 becomes 5.
        val clampedCount = count.coerceIn(1, 5)
        val completedCount = AtomicInteger(0)
        val successCount = AtomicInteger(0)

        NativeAdLoader.load(space, isFullScreen, object : NativeAdLoader.LoadCallback {
                override fun onLoaded(entry: NativeAdEntry) {
                    // Only ads the cache accepts count as successes. Rejected ads are destroyed
                    // here because nothing else holds them.
                    val added = NativeAdCache.offer(space, entry)
                    if (added) {
                        successCount.incrementAndGet()
                    } else {
                        // Not accepted by the cache, destroy
                        try {
                            // Exceptions from destroy are swallowed so that completedCount is
                            // still incremented below. Otherwise the final result callback would
                            // never fire.
                            entry.nativeAd.destroy()
                        } catch (_: Exception) {
                        }
                    }

                    // Successes and failures share this counter; the last load sends the one result
                    // callback, and each earlier one starts the next. For example, with count 3,
                    // two loads accepted and one failed, the caller gets onPreloadSuccess(space, 2).
                    if (completedCount.incrementAndGet() == clampedCount) {
                        val total = successCount.get()
                        AdSpaceThreadDispatcher.postToMain {
                            if (total > 0) {
                                callback?.onPreloadSuccess(space, total)
                            } else {
                                callback?.onPreloadFailed(space, NativeAdError(-6, "All loads failed"))
                            }
                        }
                    } else {
                        NativeAdLoader.load(space, isFullScreen, this)
                    }
                }

                override fun onFailed(error: NativeAdError) {
                    if (completedCount.incrementAndGet() == clampedCount) {
                        val total = successCount.get()
                        AdSpaceThreadDispatcher.postToMain {
                            if (total > 0) {
                                callback?.onPreloadSuccess(space, total)
                            } else {
                                // When every load fails, the error reported is the one from the
                                // last load to finish. If some loads succeeded but their ads were
                                // rejected by the cache, the onLoaded branch reports -6 instead.
                                callback?.onPreloadFailed(space, error)
                            }
                        }
                    } else {
                        NativeAdLoader.load(space, isFullScreen, this)
                    }
                }
            })
    }

    // ================================================================
    //  DISPLAY
    // ================================================================

    /**
     * Display a native ad in the given NativeAdView.
     *
     * If a cached ad is available, it is bound to the view immediately.
     * If a load is already running, waits for it; otherwise a load is triggered
     * and the view is populated when ready.
     * Callbacks are delivered on the main thread.
     *
     * @param space Native ad space name
     * @param nativeAdView The NativeAdView to bind the ad into
     * @param callback Optional display result callback
     */
    fun display(
        space: String,
        nativeAdView: NativeAdView,
        callback: NativeAdCallback? = null
    ) {
        AdSpaceLog.d("SpaceNativeAd: display space=$space")

        if (!isSDKInitialized()) {
            dispatchFailAndHide(space, nativeAdView, callback, -1, "SDK not initialized")
            return
        }

        if (!AdSpaceSDK.isAdTypeEnabled(AdsType.NATIVE)) {
            dispatchFailAndHide(space, nativeAdView, callback, -2, "Native ad type disabled globally")
            return
        }

        val configManager = AdSpaceSDK.configManager
        // Only display checks the global switch, and it reports the same -2 code as a disabled ad
        // type.
        if (!configManager.isGlobalEnabled()) {
            dispatchFailAndHide(space, nativeAdView, callback, -2, "Global ads disabled")
            return
        }
        if (configManager.getSpaceConfig(space) == null) {
            dispatchFailAndHide(space, nativeAdView, callback, -4, "Space config not found: $space")
            return
        }
        if (!configManager.isSpaceEnabled(space)) {
            dispatchFailAndHide(space, nativeAdView, callback, -3, "Space disabled: $space")
            return
        }

        if (!AdSpaceSDK.isAdMobReady()) {
            AdSpaceLog.d("SpaceNativeAd: AdMob not ready, deferring display for space: $space")
            deferDisplayUntilAdMobReady(space, nativeAdView, callback)
            return
        }

        // Try cache first
        val cached = NativeAdCache.poll(space)
        if (cached != null) {
            AdSpaceLog.d("SpaceNativeAd: Using cached ad for space=$space")
            bindAndDispatch(cached, nativeAdView, space, callback)
            return
        }

        // Check if already loading
        if (NativeAdLoader.isLoading(space)) {
            AdSpaceLog.d("SpaceNativeAd: Already loading for space=$space, waiting for cache...")
            waitForCache(space, nativeAdView, callback)
            return
        }

        // No cache, not loading — load now
        AdSpaceLog.d("SpaceNativeAd: No cache, loading for space=$space")
        // This load always requests an inline ad, whatever was preloaded for this space. The entry
        // is bound directly and never passes through the cache.
        NativeAdLoader.load(space, false, object : NativeAdLoader.LoadCallback {
            override fun onLoaded(entry: NativeAdEntry) {
                bindAndDispatch(entry, nativeAdView, space, callback)
            }

            override fun onFailed(error: NativeAdError) {
                dispatchFailAndHide(space, nativeAdView, callback, error.code, error.message)
            }
        })
    }

    // ================================================================
    //  CACHE QUERY
    // ================================================================

    /**
     * Check if a cached native ad is available for the given space.
     */
    fun isReady(space: String): Boolean {
        return NativeAdCache.hasReady(space)
    }

    /**
     * Get the current cache count for the given space.
     */
    fun cacheCount(space: String): Int {
        return NativeAdCache.count(space)
    }

    /**
     * Clear cached native ads for the given space, or all spaces if null.
     */
    fun clearCache(space: String? = null) {
        // A null space clears every space.
        if (space == null) {
            NativeAdCache.evictAll()
            AdSpaceLog.d("SpaceNativeAd: Cleared all cache")
        } else {
            NativeAdCache.evict(space)
            AdSpaceLog.d("SpaceNativeAd: Cleared cache for space=$space")
        }
    }

    /**
     * Bind an already loaded [NativeAd] into a [NativeAdView].
     *
     * Use this when you have already loaded a native ad externally.
     *
     * @param nativeAd The loaded NativeAd object
     * @param nativeAdView The NativeAdView to bind into
     */
    fun bind(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        // Unlike display, this touches the view on the calling thread.
        nativeAdView.visibility = View.VISIBLE
        NativeAdBinder.bind(nativeAd, nativeAdView)
    }

    // ================================================================
    //  Internals
    // ================================================================

    private fun isSDKInitialized(): Boolean {
        return try {
            // This access throws when the SDK has not been initialized, so it serves as the
            // initialization check.
            AdSpaceSDK.configManager
            true
        } catch (e: Exception) {
            AdSpaceLog.e(e, "SpaceNativeAd: SDK not initialized")
            false
        }
    }

    private fun deferPreloadUntilAdMobReady(
        space: String,
        count: Int,
        isFullScreen: Boolean,
        callback: NativeAdPreloadCallback?
    ) {
        val eventBus = AdSpaceSDK.eventBus
        val listener = object : AdEventListener {
            override fun onAdEvent(event: AdEvent) {
                if (event is AdEvent.AdapterInitializationComplete) {
                    // The listener unsubscribes before retrying, so a repeated
                    // AdapterInitializationComplete event cannot start a second preload. The retry
                    // reruns every check, and if AdMob is still not ready it defers again with a
                    // new listener.
                    eventBus.unsubscribe(this)
                    AdSpaceLog.d("SpaceNativeAd: AdMob now ready, retrying preload for space: $space")
                    preloadMultiple(space, count, isFullScreen, callback)
                }
            }
        }
        eventBus.subscribe(listener)
    }

    private fun deferDisplayUntilAdMobReady(
        space: String,
        nativeAdView: NativeAdView,
        callback: NativeAdCallback?
    ) {
        val eventBus = AdSpaceSDK.eventBus
        val listener = object : AdEventListener {
            override fun onAdEvent(event: AdEvent) {
                if (event is AdEvent.AdapterInitializationComplete) {
                    // The listener unsubscribes first so display is retried only once per
                    // deferral. The retry goes through all checks again.
                    eventBus.unsubscribe(this)
                    AdSpaceLog.d("SpaceNativeAd: AdMob now ready, retrying display for space: $space")
                    display(space, nativeAdView, callback)
                }
            }
        }
        eventBus.subscribe(listener)
    }

    /**
     * Wait for a load already in progress to fill the cache.
     * Listens for [AdEvent.Loaded] on the EventBus, then polls the cache; fails when a
     * [AdEvent.Failed] ends the load.
     */
    private fun waitForCache(
        space: String,
        nativeAdView: NativeAdView,
        callback: NativeAdCallback?,
        timeoutMs: Long = 5000L
    ) {
        val eventBus = AdSpaceSDK.eventBus
        // Only one of Loaded, Failed or the timeout may bind or fail the view. The first to flip
        // this flag wins, and the others do nothing.
        val completed = AtomicBoolean(false)

        val listener = object : AdEventListener {
            override fun onAdEvent(event: AdEvent) {
                when (event) {
                    is AdEvent.Loaded -> {
                        if (event.space == space) {
                            AdSpaceLog.d("SpaceNativeAd: Received Loaded event for space=$space")
                            // The cache is polled 50 ms after the Loaded event rather than inside
                            // the handler. A Failed event or the timeout can still win in that
                            // gap, because the flag is checked only when the delayed block runs.
                            // The ad may never reach the cache (another display bound it directly,
                            // or another consumer polled it first): display then starts over.
                            AdSpaceThreadDispatcher.postToMainDelayed(50L) {
                                if (completed.compareAndSet(false, true)) {
                                    val cached = NativeAdCache.poll(space)
                                    if (cached != null) {
                                        bindAndDispatch(cached, nativeAdView, space, callback)
                                    } else {
                                        AdSpaceLog.w("SpaceNativeAd: Cache empty after Loaded event for space=$space")
                                        display(space, nativeAdView, callback)
                                    }
                                    eventBus.unsubscribe(this)
                                }
                            }
                        }
                    }
                    is AdEvent.Failed -> {
                        // A Failed event comes for each failed ID. The check is posted so it runs
                        // after the loader has moved on: only a failure that ends the load counts.
                        if (event.space == space) {
                            AdSpaceThreadDispatcher.postToMain {
                                if (!NativeAdLoader.isLoading(space) && completed.compareAndSet(false, true)) {
                                    AdSpaceLog.w("SpaceNativeAd: Loading failed for space=$space")
                                    dispatchFailAndHide(space, nativeAdView, callback, event.errorCode, event.errorMessage)
                                    eventBus.unsubscribe(this)
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }

        eventBus.subscribe(listener)
        // After 5000 ms the cache is tried once more before failing with -7. This runnable stays
        // posted even after success, but then the flag is already set and it does nothing.
        AdSpaceThreadDispatcher.postToMainDelayed(timeoutMs) {
            if (completed.compareAndSet(false, true)) {
                val cached = NativeAdCache.poll(space)
                if (cached != null) {
                    bindAndDispatch(cached, nativeAdView, space, callback)
                } else {
                    AdSpaceLog.w("SpaceNativeAd: Timeout waiting for cache for space=$space")
                    dispatchFailAndHide(space, nativeAdView, callback, -7, "Timeout waiting for ad")
                }
                eventBus.unsubscribe(listener)
            }
        }
    }

    /**
     * Bind a NativeAdEntry to the view and dispatch success callback.
     * Also sets up event callbacks that report to the EventBus.
     */
    private fun bindAndDispatch(
        entry: NativeAdEntry,
        nativeAdView: NativeAdView,
        space: String,
        callback: NativeAdCallback?
    ) {
        val nativeAd = entry.nativeAd
        // The callback is attached before binding and replaces any earlier callback on this ad.
        // Events are reported under this space and this caller's callback.
        nativeAd.adEventCallback = object : NativeAdEventCallback {
            override fun onAdImpression() {
                AdSpaceLog.d("SpaceNativeAd: Impression for space=$space")
                // A failure to emit on the bus must not stop the caller's callback below.
                try {
                    AdSpaceSDK.eventBus.emit(
                        AdEvent.Impression(space, entry.adUnitId)
                    )
                } catch (_: Exception) {
                }
                callback?.let {
                    AdSpaceThreadDispatcher.postToMain { it.onImpression(space) }
                }
            }

            override fun onAdClicked() {
                AdSpaceLog.d("SpaceNativeAd: Clicked for space=$space")
                try {
                    AdSpaceSDK.eventBus.emit(
                        AdEvent.Clicked(space, entry.adUnitId)
                    )
                } catch (_: Exception) {
                }
                callback?.let {
                    AdSpaceThreadDispatcher.postToMain { it.onClicked(space) }
                }
            }

            override fun onAdPaid(value: AdValue) {
                AdSpaceLog.d("SpaceNativeAd: Paid for space=$space, value=${value.valueMicros}")
                val revenue = NativeAdRevenue(
                    value.valueMicros,
                    value.currencyCode,
                    value.precisionType.ordinal
                )
                try {
                    AdSpaceSDK.eventBus.emit(
                        AdEvent.Paid(
                            space,
                            entry.adUnitId,
                            value.valueMicros / 1_000_000.0,
                            value.currencyCode,
                            value.precisionType.ordinal
                        )
                    )
                } catch (_: Exception) {
                }
                callback?.let {
                    AdSpaceThreadDispatcher.postToMain { it.onPaid(space, revenue) }
                }
            }
        }

        // View changes happen on the main thread. onLoaded runs after binding, so the caller sees
        // a populated view.
        AdSpaceThreadDispatcher.postToMain {
            nativeAdView.visibility = View.VISIBLE
            NativeAdBinder.bind(nativeAd, nativeAdView)
            callback?.onLoaded(nativeAdView, nativeAd, space)
        }
    }

    private fun dispatchFailAndHide(
        space: String,
        nativeAdView: NativeAdView,
        callback: NativeAdCallback?,
        code: Int,
        message: String
    ) {
        AdSpaceLog.w("SpaceNativeAd: Failed for space=$space, code=$code, message=$message")
        val error = NativeAdError(code, message)
        AdSpaceThreadDispatcher.postToMain {
            // The view is hidden on every failure, and the bind paths make it visible again, so
            // the same view can be reused.
            nativeAdView.visibility = View.GONE
            callback?.onFailed(space, error)
        }
    }
}
