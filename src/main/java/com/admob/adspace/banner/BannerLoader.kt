/*
 * BannerLoader resolves an ad space's config, checks that the space and banner ads are enabled,
 * and loads a banner by trying the space's ad unit IDs in order until one succeeds. The public
 * entry points work out an AdSize (inline, anchored, collapsible, or a fixed size from a short
 * list) and pass it to the private load. If AdMob is not ready, load waits for an EventBus event
 * and then runs again. Plain banners go through loadWithWaterfall and tryNextWaterfallId, while
 * collapsible ones go through loadWithCollapsibleParams, which calls itself. Results reach the
 * caller through BannerCallback, and load, failure and ad events are also sent on
 * AdSpaceSDK.eventBus, with failure codes from -1 to -6.
 */
package com.admob.adspace.banner

import android.content.Context
import android.os.Bundle
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.config.AdSpaceConfig
import com.admob.adspace.config.AdsType
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.AdEventListener
import com.admob.adspace.core.event.EventBus
import com.admob.adspace.core.logging.AdSpaceLog
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

object BannerLoader {
    
    /**
     * 加载标准横幅广告
     * 
     * @param space 广告位名称
     * @param adSize 广告尺寸
     * @param callback 加载回调
     */
    fun load(
        space: String,
        adSize: AdSize,
        callback: BannerCallback
    ) {
        // A null position means a standard, non-collapsible waterfall load.
        load(space, adSize, null, callback)
    }

    // A non-null position loads a collapsible banner after the same checks
    private fun load(
        space: String,
        adSize: AdSize,
        position: CollapsiblePosition?,
        callback: BannerCallback
    ) {
        AdSpaceLog.d("BannerLoader: Loading banner for space: $space, adSize: $adSize")
        
        // getSpaceConfig returns null both when the space is unknown and when the lookup throws,
        // so both cases report code -1. adUnitId is empty because there is no config to read an ID
        // from.
        val config = getSpaceConfig(space) ?: run {
            callback.onFailed(space, BannerError(
                code = -1,
                message = "Space config not found: $space",
                adUnitId = ""
            ))
            return
        }
        
        if (!config.enable) {
            // ids may be empty, so firstOrNull falls back to an empty adUnitId rather than
            // throwing.
            callback.onFailed(space, BannerError(
                code = -2,
                message = "Space is disabled: $space",
                adUnitId = config.ids.firstOrNull() ?: ""
            ))
            return
        }
        
        // This global banner switch is checked after the per-space switch, so a disabled space
        // reports -2 even when banners are also off.
        if (!AdSpaceSDK.isAdTypeEnabled(AdsType.BANNER)) {
            callback.onFailed(space, BannerError(
                code = -3,
                message = "Banner ads disabled",
                adUnitId = config.ids.firstOrNull() ?: ""
            ))
            return
        }
        
        // All checks run before deferring. The deferred retry calls load again, so config, enable
        // flags and readiness are checked again with the values current at that time.
        if (!AdSpaceSDK.isAdMobReady()) {
            AdSpaceLog.d("BannerLoader: AdMob not ready, deferring load for space: $space")
            deferLoadUntilAdMobReady(space, adSize, position, callback)
            return
        }
        
        // Both paths start at waterfall index 0, which is the first configured ad unit ID.
        if (position != null) {
            loadWithCollapsibleParams(space, config, adSize, position, 0, callback)
        } else {
            loadWithWaterfall(space, config, adSize, 0, callback)
        }
    }
    
    /**
     * 加载内联自适应横幅广告
     * 
     * @param space 广告位名称
     * @param containerWidth 容器宽度
     * @param callback 加载回调
     */
    fun loadInlineAdaptive(
        space: String,
        containerWidth: Int,
        callback: BannerCallback
    ) {
        AdSpaceLog.d("BannerLoader: Loading inline adaptive banner for space: $space, width: $containerWidth")
        
        // No config check happens here, because load performs it once the size is known.
        val context = getContext() ?: run {
            callback.onFailed(space, BannerError(
                code = -4,
                message = "Context not available",
                adUnitId = ""
            ))
            return
        }
        
        // The height comes from the width and the current device orientation, so the same width
        // can give a different size after rotation.
        val adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, containerWidth)
        load(space, adSize, callback)
    }
    
    /**
     * 加载锚定自适应横幅广告
     * 
     * @param space 广告位名称
     * @param containerWidth 容器宽度
     * @param position 锚定位置
     * @param callback 加载回调
     */
    fun loadAnchoredAdaptive(
        space: String,
        containerWidth: Int,
        position: AnchorPosition,
        callback: BannerCallback
    ) {
        AdSpaceLog.d("BannerLoader: Loading anchored adaptive banner for space: $space, position: $position")
        
        // Config is looked up here only to put the first ID into a context error. load looks it up
        // again and applies the full checks.
        val config = getSpaceConfig(space) ?: run {
            callback.onFailed(space, BannerError(
                code = -1,
                message = "Space config not found: $space",
                adUnitId = ""
            ))
            return
        }
        
        val context = getContext() ?: run {
            callback.onFailed(space, BannerError(
                code = -4,
                message = "Context not available",
                adUnitId = config.ids.firstOrNull() ?: ""
            ))
            return
        }
        
        // The size is computed from the width alone. load is called without a position, so the
        // plain waterfall path is used.
        val adSize = AdSize.getLargeAnchoredAdaptiveBannerAdSize(context, containerWidth)
        load(space, adSize, callback)
    }
    
    /**
     * 加载可折叠横幅广告
     * 
     * @param space 广告位名称
     * @param containerWidth 容器宽度
     * @param position 展开位置
     * @param callback 加载回调
     */
    fun loadCollapsible(
        space: String,
        containerWidth: Int,
        position: CollapsiblePosition,
        callback: BannerCallback
    ) {
        AdSpaceLog.d("BannerLoader: Loading collapsible banner for space: $space, position: $position")
        
        // This is the same early config and context lookup as for anchored banners, done before
        // the size can be computed.
        val config = getSpaceConfig(space) ?: run {
            callback.onFailed(space, BannerError(
                code = -1,
                message = "Space config not found: $space",
                adUnitId = ""
            ))
            return
        }
        
        val context = getContext() ?: run {
            callback.onFailed(space, BannerError(
                code = -4,
                message = "Context not available",
                adUnitId = config.ids.firstOrNull() ?: ""
            ))
            return
        }
        
        // This path goes through the checks of load, which then calls loadWithCollapsibleParams.
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, containerWidth)
        
        // The non-null position makes load choose loadWithCollapsibleParams once its checks pass.
        load(space, adSize, position, callback)
    }
    
    /**
     * 加载固定尺寸横幅广告
     * 
     * @param space 广告位名称
     * @param adSize 固定尺寸
     * @param callback 加载回调
     */
    fun loadFixedSize(
        space: String,
        adSize: AdSize,
        callback: BannerCallback
    ) {
        AdSpaceLog.d("BannerLoader: Loading fixed size banner for space: $space, adSize: $adSize")
        
        // Only these five standard sizes are accepted. Any other size, including adaptive ones,
        // fails with -5 before any config lookup, so adUnitId is empty.
        val validSizes = listOf(
            AdSize.BANNER,           // 320x50
            AdSize.FULL_BANNER,      // 468x60
            AdSize.LARGE_BANNER,     // 320x100
            AdSize.MEDIUM_RECTANGLE, // 300x250
            AdSize.LEADERBOARD       // 728x90
        )
        if (!validSizes.contains(adSize)) {
            callback.onFailed(space, BannerError(
                code = -5,
                message = "Invalid fixed ad size: $adSize. Valid sizes: BANNER, FULL_BANNER, LARGE_BANNER, MEDIUM_RECTANGLE, LEADERBOARD",
                adUnitId = ""
            ))
            return
        }
        
        load(space, adSize, callback)
    }
    
    // 按瀑布流顺序使用第 waterfallIndex 个广告单元 ID 加载
    private fun loadWithWaterfall(
        space: String,
        config: AdSpaceConfig,
        adSize: AdSize,
        waterfallIndex: Int,
        callback: BannerCallback
    ) {
        AdSpaceLog.d("BannerLoader: loadWithWaterfall called - space: $space, index: $waterfallIndex, total IDs: ${config.ids.size}")
        
        // When ids is empty, this fails at once with -6 and an empty adUnitId.
        if (waterfallIndex >= config.ids.size) {
            AdSpaceLog.e("BannerLoader: All waterfall IDs exhausted for space: $space")
            callback.onFailed(space, BannerError(
                code = -6,
                message = "All waterfall IDs exhausted for space: $space",
                adUnitId = config.ids.firstOrNull() ?: ""
            ))
            return
        }
        
        // Example: with ids [A, B, C] and index 1, this picks B and logs "1/2".
        val adUnitId = config.ids[waterfallIndex]
        AdSpaceLog.d("BannerLoader: Loading from waterfall index: $waterfallIndex/${config.ids.size - 1}, adUnitId: $adUnitId")
        
        // The context is fetched again on each attempt. If it is missing, the waterfall stops here
        // with -4 and later IDs are not tried.
        val context = getContext() ?: run {
            callback.onFailed(space, BannerError(
                code = -4,
                message = "Context not available",
                adUnitId = adUnitId
            ))
            return
        }
        
        // A new view is created for each attempt. Only the view whose load succeeds is passed to
        // onLoaded, and views from failed attempts are not used again.
        val adView = AdViewJavaHelper.createAdView(context)
        val adRequest = BannerAdRequest.Builder(adUnitId, adSize).build()
        
        adView.loadAd(adRequest, object : AdLoadCallback<BannerAd> {
            override fun onAdLoaded(ad: BannerAd) {
                AdSpaceLog.d("BannerLoader: Ad loaded SUCCESS for space: $space, index: $waterfallIndex, adUnitId: $adUnitId")
                // The Loaded event is sent first. The event callback is attached before onLoaded,
                // so impressions that follow once the caller shows the view are caught.
                eventBus.emit(AdEvent.Loaded(space, adUnitId))
                setupBannerAdEventCallback(ad, space, adUnitId, callback)
                callback.onLoaded(adView, space)
            }
            
            override fun onAdFailedToLoad(adError: LoadAdError) {
                AdSpaceLog.e("BannerLoader: Ad FAILED for space: $space, index: $waterfallIndex, adUnitId: $adUnitId, error code: ${adError.code}, msg: ${adError.message}")
                // The event carries the enum ordinal of the error code, which is its position in
                // the enum declaration, not a separate numeric code.
                eventBus.emit(
                    AdEvent.Failed(space, adUnitId, adError.code.ordinal, adError.message)
                )
                AdSpaceLog.d("BannerLoader: Calling tryNextWaterfallId to try next ID...")
                // Each failure moves on by one index. For example, with ids [A, B], A failing
                // leads to loading B, and B failing ends with -6 and a message listing both IDs.
                tryNextWaterfallId(space, config, adSize, waterfallIndex, callback)
            }
        })
    }
    
    private fun loadWithCollapsibleParams(
        space: String,
        config: AdSpaceConfig,
        adSize: AdSize,
        position: CollapsiblePosition,
        waterfallIndex: Int,
        callback: BannerCallback
    ) {
        // This guard is reached through direct recursion rather than tryNextWaterfallId. Its
        // exhaustion message therefore does not list the tried IDs.
        if (waterfallIndex >= config.ids.size) {
            callback.onFailed(space, BannerError(
                code = -6,
                message = "All waterfall IDs exhausted for space: $space",
                adUnitId = config.ids.firstOrNull() ?: ""
            ))
            return
        }
        
        val adUnitId = config.ids[waterfallIndex]
        AdSpaceLog.d("BannerLoader: Loading collapsible from waterfall index: $waterfallIndex, adUnitId: $adUnitId, position: $position")
        
        val context = getContext() ?: run {
            callback.onFailed(space, BannerError(
                code = -4,
                message = "Context not available",
                adUnitId = adUnitId
            ))
            return
        }
        
        val adView = AdViewJavaHelper.createAdView(context)
        
        // The extras key "collapsible" is set to "top" only for TOP. Every other position sends
        // "bottom".
        val extras = Bundle()
        if (position == CollapsiblePosition.TOP) {
            extras.putString("collapsible", "top")
        } else {
            extras.putString("collapsible", "bottom")
        }
        
        // The extras bundle is attached to every collapsible attempt, so each fallback ID is also
        // requested as collapsible.
        val adRequest = BannerAdRequest.Builder(adUnitId, adSize)
            .setGoogleExtrasBundle(extras)
            .build()
        
        adView.loadAd(adRequest, object : AdLoadCallback<BannerAd> {
            override fun onAdLoaded(ad: BannerAd) {
                // ad.isCollapsible only affects this log line. Collapsed events and onCollapsed
                // still fire when the returned ad is not collapsible.
                AdSpaceLog.d("BannerLoader: Collapsible ad loaded for space: $space, adUnitId: $adUnitId\", The last loaded banner is ${if (ad.isCollapsible) "" else "not "}collapsible.")
                eventBus.emit(AdEvent.Loaded(space, adUnitId))
                // The Collapsed event and onCollapsed carry the requested position. They fire on
                // load, before the event callback is attached and before onLoaded.
                eventBus.emit(AdEvent.Collapsed(space, position.value))
                callback.onCollapsed(space, position)
                setupBannerAdEventCallback(ad, space, adUnitId, callback)
                callback.onLoaded(adView, space)
            }
            
            override fun onAdFailedToLoad(adError: LoadAdError) {
                AdSpaceLog.e("BannerLoader: Collapsible ad failed to load for space: $space, adUnitId: $adUnitId, error: $adError")
                eventBus.emit(
                    AdEvent.Failed(space, adUnitId, adError.code.ordinal, adError.message)
                )
                // 尝试下一个瀑布流 ID, again as a collapsible request
                loadWithCollapsibleParams(space, config, adSize, position, waterfallIndex + 1, callback)
            }
        })
    }
    
    // Hands the banner ad's impression, click and paid events on to the EventBus and the callback
    private fun setupBannerAdEventCallback(ad: BannerAd, space: String, adUnitId: String, callback: BannerCallback) {
        // Assigning the callback replaces any callback already set on this ad.
        ad.adEventCallback = object : BannerAdEventCallback {
            override fun onAdImpression() {
                eventBus.emit(AdEvent.Impression(space, adUnitId))
                callback.onImpression(space)
            }

            override fun onAdClicked() {
                eventBus.emit(AdEvent.Clicked(space, adUnitId))
                callback.onClicked(space)
            }

            override fun onAdPaid(value: AdValue) {
                // AdRevenue.fromAdValue turns the SDK value into the value, currency and precision
                // fields that the Paid event carries.
                val revenue = AdRevenue.fromAdValue(value)
                eventBus.emit(AdEvent.Paid(space, adUnitId, revenue.value, revenue.currencyCode, revenue.precision))
                callback.onPaid(space, revenue)
            }
        }
    }

    // 尝试下一个瀑布流 ID，全部用完时回调失败
    private fun tryNextWaterfallId(
        space: String,
        config: AdSpaceConfig,
        adSize: AdSize,
        currentIndex: Int,
        callback: BannerCallback
    ) {
        // Example: with 3 IDs and currentIndex 2, nextIndex is 3, which is not below 3, so the
        // waterfall ends with -6.
        val nextIndex = currentIndex + 1
        AdSpaceLog.d("BannerLoader: tryNextWaterfallId - currentIndex: $currentIndex, nextIndex: $nextIndex, total IDs: ${config.ids.size}")
        
        if (nextIndex < config.ids.size) {
            AdSpaceLog.d("BannerLoader: Trying next waterfall ID: $nextIndex/${config.ids.size - 1}")
            loadWithWaterfall(space, config, adSize, nextIndex, callback)
        } else {
            AdSpaceLog.e("BannerLoader: All waterfall IDs exhausted for space: $space (tried ${config.ids.size} IDs)")
            callback.onFailed(space, BannerError(
                code = -6,
                message = "All waterfall IDs exhausted for space: $space. Tried ${config.ids.size} IDs: ${config.ids.joinToString()}",
                adUnitId = config.ids.firstOrNull() ?: ""
            ))
        }
    }
    
    private fun getSpaceConfig(space: String): AdSpaceConfig? {
        // Any exception from the config manager is logged and turned into null, which callers
        // report as a missing config.
        return try {
            AdSpaceSDK.configManager.getSpaceConfig(space)
        } catch (e: Exception) {
            AdSpaceLog.e(e, "BannerLoader: Failed to get space config: $space")
            null
        }
    }
    
    private fun getContext(): Context? {
        return try {
            // Exceptions are logged and turned into null, and callers report this as code -4.
            AdSpaceSDK.configManager.getContext()
        } catch (e: Exception) {
            AdSpaceLog.e(e, "BannerLoader: Failed to get context")
            null
        }
    }
    
    /**
     * The getter reads AdSpaceSDK.eventBus on every access instead of keeping a reference.
     */
    private val eventBus: EventBus get() = AdSpaceSDK.eventBus
    
    // AdMob 初始化完成后重新加载
    private fun deferLoadUntilAdMobReady(
        space: String,
        adSize: AdSize,
        position: CollapsiblePosition?,
        callback: BannerCallback
    ) {
        // The bus is captured once, so subscribe and unsubscribe act on the same instance even if
        // AdSpaceSDK.eventBus later returns another one.
        val eventBus = this.eventBus
        eventBus.subscribe(object : AdEventListener {
            override fun onAdEvent(event: AdEvent) {
                if (event is AdEvent.AdapterInitializationComplete) {
                    // Unsubscribing before the retry makes this listener fire only once. If AdMob
                    // is still not ready, load subscribes a new listener. Other events are
                    // ignored, and nothing reaches the callback until initialization completes.
                    eventBus.unsubscribe(this)
                    AdSpaceLog.d("BannerLoader: AdMob now ready, retrying load for space: $space")
                    load(space, adSize, position, callback)
                }
            }
        })
    }
}
