package com.admob.adspace.open

import android.app.Activity
import com.admob.adspace.banner.AdRevenue
import com.admob.adspace.config.AdsType
import com.admob.adspace.config.ConfigManager
import com.admob.adspace.core.AdMobReadinessGate
import com.admob.adspace.core.AdSpaceSdkFacade
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.EventBus
import com.admob.adspace.core.logging.AdSpaceLog
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * App Open Ad Loader
 *
 * Handles loading, caching, and showing of app open ads.
 * Implements ad expiration based on time since load.
 */
object OpenLoader {
    // Ad availability threshold - ad is considered expired after 4 hours
    private const val EXPIRATION_MILLIS = 14_400_000L
    private const val EXPIRATION_HOURS = 4L

    // Cache for loaded app open ads
    private val cache = ConcurrentHashMap<String, AppOpenAd>()

    // Loading state tracking
    private val loadingSpaces = ConcurrentHashMap.newKeySet<String>()

    // Callbacks of callers that asked while their space was loading; told that load's result
    private val waitingCallbacks = ConcurrentHashMap<String, MutableList<OpenCallback>>()

    // Timestamp when ad was loaded (for expiration check)
    private val loadTimeCache = ConcurrentHashMap<String, Long>()

    // Last show time per space
    private val lastShowTimeCache = ConcurrentHashMap<String, Long>()

    /**
     * Load an app open ad for the specified space
     *
     * @param space The ad space identifier
     * @param callback Callback for load confirmation or failure
     */
    fun load(space: String, callback: OpenCallback? = null) {
        AdSpaceLog.d("OpenLoader: Loading app open for space: $space")

        // The SDK check comes first because the later checks read the config manager.
        if (!isSDKInitialized()) {
            dispatchError(space, callback, -1, "AdSpaceSDK not initialized")
            return
        }

        if (!AdSpaceSdkFacade.isAdTypeEnabled(AdsType.OPEN_APP)) {
            dispatchError(space, callback, -3, "App open ads disabled")
            return
        }

        val configManager = getConfigManager()
        val spaceConfig = configManager.getSpaceConfig(space)

        if (spaceConfig == null) {
            dispatchError(space, callback, -4, "Space config not found: $space")
            return
        }

        if (!configManager.isSpaceEnabled(space)) {
            dispatchError(space, callback, -5, "Space disabled: $space")
            return
        }

        // Check if already loading or loaded
        if (loadingSpaces.contains(space)) {
            // No second request: the caller's callback waits for the in-flight one's result.
            AdSpaceLog.d("OpenLoader: Space already loading, skip: $space")
            callback?.let { waitingCallbacks.getOrPut(space) { CopyOnWriteArrayList() }.add(it) }
            return
        }

        // An unexpired cached ad satisfies the request without a new network load.
        if (isAdAvailable(space)) {
            AdSpaceLog.d("OpenLoader: Ad already loaded and not expired for space: $space")
            callback?.let {
                AdSpaceThreadDispatcher.postToMain { it.onLoaded(space) }
            }
            return
        }

        // Defer until AdMob ready if needed
        if (!AdSpaceSdkFacade.isAdMobReady()) {
            AdSpaceLog.d("OpenLoader: AdMob not ready, deferring load for space: $space")
            // After readiness, load() is re-run from the start, so every check is repeated. After
            // 5000 ms without readiness, the caller gets error -10.
            deferLoadUntilAdMobReady(space, callback)
            return
        }

        // Start loading
        loadingSpaces.add(space)

        // Only the first configured ID is requested. The loading marker is already set, so it is
        // removed again on this early return.
        val adUnitId = spaceConfig.ids.firstOrNull()
        if (adUnitId == null) {
            dispatchError(space, callback, -6, "No ad unit ID configured for space: $space")
            loadingSpaces.remove(space)
            return
        }

        AdSpaceLog.d("OpenLoader: Loading app open ad for space: $space, adUnitId: $adUnitId")

        val adRequest = AdRequest.Builder(adUnitId).build()

        AppOpenAd.load(
            adRequest,
            object : AdLoadCallback<AppOpenAd> {
                override fun onAdLoaded(ad: AppOpenAd) {
                    AdSpaceLog.d("OpenLoader: Ad loaded successfully for space: $space, adUnitId: $adUnitId")

                    AdSpaceThreadDispatcher.postToMain {
                        // The loading mark, cache and load time change together on the main
                        // thread, so a second load sees either the flag or the cached ad.
                        loadingSpaces.remove(space)
                        cache[space] = ad
                        loadTimeCache[space] = Date().time
                        callback?.onLoaded(space)
                        waitingCallbacks.remove(space)?.forEach { it.onLoaded(space) }
                    }

                    // Emit Loaded event
                    // The Loaded event is emitted on the SDK callback thread and may arrive before
                    // the main-thread cache write has run.
                    getEventBus().emit(AdEvent.Loaded(space, adUnitId))
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    AdSpaceLog.e(
                        "OpenLoader: Ad failed for space: $space, adUnitId: $adUnitId, error code: ${adError.code.value}, msg: ${adError.message}",
                    )
                    loadingSpaces.remove(space)

                    // Emit Failed event
                    getEventBus().emit(AdEvent.Failed(space, adUnitId, adError.code.value, adError.message))

                    dispatchError(space, callback, adError.code.value, adError.message)
                    waitingCallbacks.remove(space)?.forEach { dispatchError(space, it, adError.code.value, adError.message) }
                }
            },
        )
    }

    /**
     * Show the app open ad for the specified space
     *
     * @param space The ad space identifier
     * @param activity The activity to show the ad on
     * @param callback Callback for show lifecycle events
     */
    fun show(
        space: String,
        activity: Activity,
        callback: OpenCallback? = null,
    ) {
        AdSpaceLog.d("OpenLoader: Showing app open for space: $space")

        if (!isSDKInitialized()) {
            dispatchError(space, callback, -1, "AdSpaceSDK not initialized")
            return
        }

        if (!AdSpaceSdkFacade.isAdTypeEnabled(AdsType.OPEN_APP)) {
            // In show(), a disabled type, a missing config, a disabled space, a missing ad or an
            // expired ad are all reported as onDismissed, not onFailed, so callers waiting on
            // dismissal continue. Only a missing SDK yields onFailed.
            dispatchDismissed(space, callback)
            return
        }

        val configManager = getConfigManager()
        val spaceConfig = configManager.getSpaceConfig(space)

        if (spaceConfig == null || !configManager.isSpaceEnabled(space)) {
            AdSpaceLog.w("OpenLoader: Space not exists or disabled: $space")
            dispatchDismissed(space, callback)
            return
        }

        // Defer until AdMob ready if needed
        if (!AdSpaceSdkFacade.isAdMobReady()) {
            AdSpaceLog.d("OpenLoader: AdMob not ready, deferring show for space: $space")
            // On timeout, show is reported as dismissed rather than failed, matching the other
            // show rejections.
            deferShowUntilAdMobReady(space, activity, callback)
            return
        }

        // Check cache and expiration
        val ad = cache[space]
        if (ad == null) {
            AdSpaceLog.d("OpenLoader: No ad in cache for space: $space")
            dispatchDismissed(space, callback)
            return
        }

        // An expired ad is discarded but no new load is started here.
        if (!isAdAvailable(space)) {
            AdSpaceLog.w("OpenLoader: Ad expired for space: $space")
            cache.remove(space)
            loadTimeCache.remove(space)
            dispatchDismissed(space, callback)
            return
        }

        // Setup event callback
        setupAppOpenAdEventCallback(ad, space, callback)

        // Record show time
        lastShowTimeCache[space] = System.currentTimeMillis()

        // Clear cache before showing
        cache.remove(space)
        // The ad is removed before showing, so each loaded ad is shown at most once. A repeated
        // show() gets onDismissed until load() is called again.
        loadTimeCache.remove(space)

        // Show the ad
        ad.show(activity)
    }

    /**
     * Check if an ad is loaded for the specified space
     *
     * @param space The ad space identifier
     * @return true if ad is loaded and not expired
     */
    fun isLoaded(space: String): Boolean = cache.containsKey(space) && !isExpired(space)

    /**
     * Check if an ad is ready to be shown for the specified space
     *
     * @param space The ad space identifier
     * @return true if ready to show
     */
    fun isReady(space: String): Boolean = AdSpaceSdkFacade.isAdMobReady() && isLoaded(space) && !loadingSpaces.contains(space)

    /**
     * Clear cache for a specific space
     *
     * @param space The ad space identifier
     */
    fun clearCache(space: String) {
        cache.remove(space)
        loadTimeCache.remove(space)
        lastShowTimeCache.remove(space)
        // Clearing the loading marker does not cancel an in-flight request; its onAdLoaded still
        // writes the ad into the cache afterwards.
        loadingSpaces.remove(space)
        AdSpaceLog.d("OpenLoader: Cleared cache for space: $space")
    }

    /**
     * Clear all cache
     */
    fun clearAllCache() {
        cache.clear()
        loadTimeCache.clear()
        lastShowTimeCache.clear()
        loadingSpaces.clear()
        AdSpaceLog.d("OpenLoader: Cleared all cache")
    }

    private fun isAdAvailable(space: String): Boolean = cache.containsKey(space) && !isExpired(space)

    private fun isExpired(space: String): Boolean {
        // A cached ad with no recorded load time is treated as expired, so cache and loadTimeCache
        // must always be written and removed together.
        val loadTime = loadTimeCache[space] ?: return true
        val timeSinceLoad = Date().time - loadTime
        // Strictly greater than: an ad aged exactly 14,400,000 ms (4 h × 3,600,000 ms) still
        // counts as available, and one millisecond later it is expired.
        return timeSinceLoad > EXPIRATION_MILLIS
    }

    private fun setupAppOpenAdEventCallback(
        appOpenAd: AppOpenAd,
        space: String,
        callback: OpenCallback?,
    ) {
        appOpenAd.adEventCallback =
            object : AppOpenAdEventCallback {
                override fun onAdDismissedFullScreenContent() {
                    AdSpaceLog.d("OpenLoader: Ad dismissed for space: $space")
                    callback?.let {
                        AdSpaceThreadDispatcher.postToMain { it.onDismissed(space) }
                    }
                }

                override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                    AdSpaceLog.e("OpenLoader: Ad failed to show for space: $space, error: $fullScreenContentError")
                    callback?.let {
                        AdSpaceThreadDispatcher.postToMain {
                            it.onFailed(space, OpenError(-7, "Ad failed to show: ${fullScreenContentError.message}", ""))
                            // A show failure reaches the caller as onFailed followed by
                            // onDismissed. dispatchDismissed posts again, so onDismissed runs on a
                            // later main-thread turn.
                            dispatchDismissed(space, callback)
                        }
                    }
                }

                // The caller's onImpression is driven by the full-screen show event, while
                // onAdImpression below only emits the bus event.
                override fun onAdShowedFullScreenContent() {
                    AdSpaceLog.d("OpenLoader: Ad showed for space: $space")
                    callback?.let {
                        AdSpaceThreadDispatcher.postToMain { it.onImpression(space) }
                    }
                }

                override fun onAdClicked() {
                    AdSpaceLog.d("OpenLoader: Ad clicked for space: $space")

                    // Emit Clicked event
                    // The ad unit ID is not available in show callbacks, so bus events from here
                    // carry an empty one.
                    getEventBus().emit(AdEvent.Clicked(space, ""))

                    callback?.let {
                        AdSpaceThreadDispatcher.postToMain { it.onClicked(space) }
                    }
                }

                override fun onAdImpression() {
                    AdSpaceLog.d("OpenLoader: Ad impression for space: $space")

                    // Emit Impression event
                    getEventBus().emit(AdEvent.Impression(space, ""))
                }

                override fun onAdPaid(value: AdValue) {
                    AdSpaceLog.d("OpenLoader: Ad paid for space: $space, value: ${value.valueMicros}")

                    // Convert the SDK value into an AdRevenue
                    val adRevenue = AdRevenue.fromAdValue(value)

                    // Emit Paid event
                    getEventBus().emit(
                        AdEvent.Paid(
                            space = space,
                            adUnitId = "",
                            revenue = adRevenue.value,
                            currencyCode = adRevenue.currencyCode,
                            precision = adRevenue.precision,
                        ),
                    )

                    callback?.let {
                        AdSpaceThreadDispatcher.postToMain { it.onPaid(space, adRevenue) }
                    }
                }
            }
    }

    /**
     * Local error codes are -1 not initialized, -3 type disabled, -4 no config, -5 space disabled,
     * -6 no ad unit ID, -7 show failure and -10 readiness timeout. Any other code comes from
     * LoadAdError.
     */
    private fun dispatchError(
        space: String,
        callback: OpenCallback?,
        code: Int,
        message: String,
    ) {
        val error = OpenError(code, message, "")
        callback?.let {
            AdSpaceThreadDispatcher.postToMain { it.onFailed(space, error) }
        }
    }

    private fun dispatchDismissed(
        space: String,
        callback: OpenCallback?,
    ) {
        callback?.let {
            AdSpaceThreadDispatcher.postToMain { it.onDismissed(space) }
        }
    }

    /**
     * Defer load until AdMob is ready
     */
    private fun deferLoadUntilAdMobReady(
        space: String,
        callback: OpenCallback?,
    ) {
        AdMobReadinessGate.runWhenReady(
            tag = "OpenLoader.load(space=$space)",
            timeoutMs = 5000L,
            onReady = {
                AdSpaceLog.d("OpenLoader: AdMob now ready, retrying load for space: $space")
                load(space, callback)
            },
            onTimeout = {
                dispatchError(space, callback, -10, "Timed out waiting for AdMob initialization")
            },
        )
    }

    /**
     * Defer show until AdMob is ready
     */
    private fun deferShowUntilAdMobReady(
        space: String,
        activity: Activity,
        callback: OpenCallback?,
    ) {
        AdMobReadinessGate.runWhenReady(
            tag = "OpenLoader.show(space=$space)",
            timeoutMs = 5000L,
            onReady = {
                AdSpaceLog.d("OpenLoader: AdMob now ready, retrying show for space: $space")
                show(space, activity, callback)
            },
            onTimeout = {
                dispatchDismissed(space, callback)
            },
        )
    }

    /**
     * Check if SDK is initialized
     */
    private fun isSDKInitialized(): Boolean =
        try {
            // Initialization is inferred from whether getConfigManager() throws.
            AdSpaceSdkFacade.getConfigManager()
            true
        } catch (e: Exception) {
            AdSpaceLog.e(e, "OpenLoader: AdSpaceSDK not initialized")
            false
        }

    /**
     * Get ConfigManager instance
     */
    private fun getConfigManager(): ConfigManager = AdSpaceSdkFacade.getConfigManager()

    /**
     * Get EventBus instance
     */
    private fun getEventBus(): EventBus = AdSpaceSdkFacade.getEventBus()
}
