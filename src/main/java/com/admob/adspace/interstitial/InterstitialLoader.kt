/*
 * Loads, caches and shows interstitial ads per space, keeping at most one ready ad per space in
 * this process-wide singleton. load checks SDK state, ad type and space config, then tries the
 * space's ad unit IDs in order until one loads. While a request is pending the space sits in
 * loadingSpaces, and the loaded ad is written to cache on the main thread. show runs the same
 * checks plus a minimum interval shared by all spaces, then shows the cached ad (optionally after
 * a 1500 ms loading dialog) or loads one first and shows it on arrival. Its exit paths hand
 * control back through the caller's nextAction, wrapped to run at most once, and readiness waits
 * go through AdMobReadinessGate for up to 5000 ms.
 */
package com.admob.adspace.interstitial

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.admob.adspace.R
import com.admob.adspace.config.AdSpaceConfig
import com.admob.adspace.config.AdsType
import com.admob.adspace.config.ConfigManager
import com.admob.adspace.core.AdMobReadinessGate
import com.admob.adspace.core.AdSpaceSdkFacade
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.EventBus
import com.admob.adspace.core.logging.AdSpaceLog
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 插屏广告加载器
 */
object InterstitialLoader {

    // space -> 已加载的插屏广告对象
    private val cache = ConcurrentHashMap<String, InterstitialAd>()

    // 最后一次展示时间记录
    private val lastShowTimeCache = ConcurrentHashMap<String, Long>()

    // 全局最后展示时间（无论哪个 space）
    @Volatile
    private var lastGlobalInterstitialShowTime = 0L

    // 正在加载的广告位
    private val loadingSpaces = ConcurrentHashMap.newKeySet<String>()

    /**
     * 加载插屏广告
     */
    fun load(space: String, callback: InterstitialCallback? = null) {
        // Each rejected check below posts onFailed with its own negative code: -1 uninitialized
        // SDK, -3 interstitial type off, -4 no space config, -5 space disabled; later stages add
        // -6, -9 and -10.
        AdSpaceLog.d("InterstitialLoader: Loading interstitial for space: $space")

        // 检查 SDK 是否已初始化
        if (!isSDKInitialized()) {
            dispatchError(space, callback, -1, "AdSpaceSDK not initialized")
            return
        }

        // Reached only after isSDKInitialized returned true, meaning getConfigManager did not
        // throw on that call.
        val configManager = getConfigManager()

        // 检查广告类型是否启用
        if (!AdSpaceSdkFacade.isAdTypeEnabled(AdsType.INTERSTITIAL)) {
            dispatchError(space, callback, -3, "Interstitial ads disabled")
            return
        }

        // 检查广告位配置
        val config = configManager.getSpaceConfig(space)
        if (config == null) {
            dispatchError(space, callback, -4, "Space config not found: $space")
            return
        }

        // 检查广告位是否启用
        if (!configManager.isSpaceEnabled(space)) {
            dispatchError(space, callback, -5, "Space disabled: $space")
            return
        }

        // 是否已在加载中
        if (loadingSpaces.contains(space)) {
            // A duplicate load is dropped without any callback: this caller gets neither onLoaded
            // nor onFailed, and the pending request reports only to the callback it was started
            // with.
            AdSpaceLog.d("InterstitialLoader: Space already loading, skip: $space")
            return
        }

        // 如果 AdMob SDK 尚未初始化完成/可用，则延后调用 InterstitialAd.load
        if (!AdSpaceSdkFacade.isAdMobReady()) {
            AdSpaceLog.d("InterstitialLoader: AdMob not ready, deferring load for space: $space")
            // The deferred retry reruns every check of load with the state at retry time, so a
            // space disabled while waiting still ends in -5.
            deferLoadUntilAdMobReady(space, callback)
            return
        }

        // 开始加载广告（waterfall）
        loadWithWaterfall(space, config, 0, callback)
    }

    /**
     * Waterfall 加载逻辑
     */
    private fun loadWithWaterfall(space: String, config: AdSpaceConfig, waterfallIndex: Int, callback: InterstitialCallback?) {
        // Tries config.ids one index at a time; a failure moves on to index+1 through
        // tryNextWaterfallId, so earlier IDs are always preferred. Example: with 3 IDs where 0 and
        // 1 fail and 2 loads, the ad from ids[2] is cached and the callback gets a single
        // onLoaded.
        AdSpaceLog.d("InterstitialLoader: loadWithWaterfall - space: $space, index: $waterfallIndex, total IDs: ${config.ids.size}")

        // 检查是否还有可用的广告ID
        if (waterfallIndex >= config.ids.size) {
            // On the first call this is hit only when ids is empty (index 0 >= size 0), which
            // reports -6; exhaustion after real failures is reported by tryNextWaterfallId as -9.
            AdSpaceLog.e("InterstitialLoader: All waterfall IDs exhausted for space: $space")
            dispatchError(space, callback, -6, "All waterfall IDs exhausted for space: $space")
            loadingSpaces.remove(space)
            return
        }

        val adUnitId = config.ids[waterfallIndex]
        AdSpaceLog.d("InterstitialLoader: Loading from waterfall index: $waterfallIndex/${config.ids.size - 1}, adUnitId: $adUnitId")

        // The mark stays set across every waterfall step and is cleared only on success, on
        // exhaustion, or by clearCache/clearAllCache.
        loadingSpaces.add(space)

        // Each request targets exactly one ad unit ID; the waterfall is built from repeated
        // single-ID requests.
        val adRequest = AdRequest.Builder(adUnitId).build()

        InterstitialAd.load(
            adRequest,
            object : AdLoadCallback<InterstitialAd> {
                override fun onAdLoaded(ad: InterstitialAd) {
                    AdSpaceLog.d("InterstitialLoader: Ad loaded successfully for space: $space, index: $waterfallIndex, adUnitId: $adUnitId")
                    // 记录到 cache 中，供 show/isLoaded/isReady 使用
                    AdSpaceThreadDispatcher.postToMain {
                        // The loading mark is dropped in the same main-thread task that caches the
                        // ad. The cache write and onLoaded follow, in that order, so a caller that
                        // calls showDirectly from onLoaded finds the ad in the cache.
                        loadingSpaces.remove(space)
                        cache[space] = ad
                        callback?.onLoaded(space)
                    }

                    // Emitted right away on whichever thread the SDK uses for onAdLoaded, so event
                    // bus listeners may see Loaded before the posted cache write and onLoaded have
                    // run.
                    getEventBus().emit(
                        AdEvent.Loaded(
                            space = space,
                            adUnitId = adUnitId
                        )
                    )
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    AdSpaceLog.e("InterstitialLoader: Ad failed for space: $space, index: $waterfallIndex, adUnitId: $adUnitId, error code: ${adError.code.value}, msg: ${adError.message}")

                    // Each failed ID emits its own Failed event, so a 3-ID waterfall that fails
                    // entirely emits three Failed events while the caller's callback gets one
                    // onFailed (-9).
                    getEventBus().emit(
                        AdEvent.Failed(
                            space = space,
                            adUnitId = adUnitId,
                            errorCode = adError.code.value,
                            errorMessage = adError.message
                        )
                    )

                    // waterfall：尝试下一个 ID
                    tryNextWaterfallId(space, config, waterfallIndex, callback)
                }
            }
        )
    }

    /**
     * 展示插屏广告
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
        // nextAction 可能经由多条异步路径被触发，这里统一包装为「恰好执行一次」。
        val guardedNextAction = createExactlyOnceAction(nextAction)
        // The interval gate below reads lastGlobalInterstitialShowTime, so a show on any space
        // delays shows on all spaces; forceShow skips only that gate, not the SDK, type or config
        // checks.
        AdSpaceLog.d("InterstitialLoader: Show interstitial for space: $space, forceShow: $forceShow, loadIfNotAvailable: $loadIfNotAvailable")

        // 检查 SDK 是否已初始化
        if (!isSDKInitialized()) {
            dispatchError(space, callback, -1, "AdSpaceSDK not initialized")
            dispatchNextAction(guardedNextAction)
            return
        }

        // 检查广告类型是否启用
        if (!AdSpaceSdkFacade.isAdTypeEnabled(AdsType.INTERSTITIAL)) {
            dispatchError(space, callback, -3, "Interstitial ads disabled")
            dispatchNextAction(guardedNextAction)
            return
        }

        val configManager = getConfigManager()

        // 检查广告位配置
        val config = configManager.getSpaceConfig(space)
        if (config == null || !configManager.isSpaceEnabled(space)) {
            // Unlike load, a missing or disabled space reports no onFailed here; the caller only
            // sees nextAction.
            AdSpaceLog.w("InterstitialLoader: Space not exists or disabled: $space")
            dispatchNextAction(guardedNextAction)
            return
        }

        // 如果 AdMob SDK 尚未初始化完成/可用，则延后展示
        if (!AdSpaceSdkFacade.isAdMobReady()) {
            AdSpaceLog.d("InterstitialLoader: AdMob not ready, deferring show for space: $space")
            // guardedNextAction is passed on, so the retried show wraps it a second time; the
            // inner wrapper still lets the original action run at most once.
            deferShowUntilAdMobReady(
                space,
                activity,
                forceShow,
                loadIfNotAvailable,
                showLoading,
                customLoadingView,
                callback,
                guardedNextAction
            )
            return
        }

        // 检查全局展示间隔（除非 forceShow）
        val minIntervalMs = configManager.getMinInterval(space)
        val now = System.currentTimeMillis()
        // Before any interstitial has been shown the stored time is 0, so timeSinceLastShow equals
        // the current epoch time and the gate passes for any realistic interval.
        val timeSinceLastShow = now - lastGlobalInterstitialShowTime

        AdSpaceLog.d("InterstitialLoader: [space=$space] timeSinceLastShow=${timeSinceLastShow}ms, minInterval=${minIntervalMs}ms, lastGlobalShowTime=$lastGlobalInterstitialShowTime")

        // Example: minInterval 30000 ms and a show 12000 ms ago give remaining 18000 ms; the call
        // ends with nextAction only, with no onFailed and no load started.
        if (!forceShow && timeSinceLastShow < minIntervalMs) {
            val remaining = minIntervalMs - timeSinceLastShow
            AdSpaceLog.w("InterstitialLoader: Global interval not elapsed for space: $space, remaining: ${remaining}ms")
            dispatchNextAction(guardedNextAction)
            return
        }

        // 取缓存中的广告
        val ad = cache[space]

        if (ad == null) {
            AdSpaceLog.d("InterstitialLoader: No ad in cache for space: $space")
            // A load already running for this space is not joined: the caller goes straight to
            // nextAction, and the pending ad stays cached for a later show.
            if (loadIfNotAvailable && !loadingSpaces.contains(space)) {
                AdSpaceLog.d("InterstitialLoader: Loading new ad for space: $space")

                if (showLoading) {
                    // 显示 loading，并在加载与展示完毕后：先调用 callback，再触发 nextAction
                    val contentView = customLoadingView ?: createDefaultLoadingView(activity)
                    // The dialog is not cancelable, so it stays up until the wrapper callback
                    // below dismisses it in onLoaded or onFailed.
                    val loadingDialog = createAndShowLoadingDialog(activity, contentView)

                    // The wrapper forwards events to the caller's callback but turns onLoaded into
                    // an immediate showDirectly, so on this path the caller never receives
                    // onLoaded.
                    load(
                        space = space,
                        callback = object : InterstitialCallback() {
                            override fun onLoaded(space: String) {
                                try {
                                    // Any throw from dismiss is logged and ignored so that
                                    // showDirectly still runs.
                                    loadingDialog.dismiss()
                                } catch (t: Throwable) {
                                    AdSpaceLog.w(t, "Failed to dismiss loading dialog")
                                }
                                // 不增加额外延迟，直接展示；展示失败时由全屏回调失败分支调用 onFailed 并触发 nextAction
                                showDirectly(space, activity, forceShow, callback, guardedNextAction)
                            }

                            // Errors from load, such as -4, -9 or -10, arrive here, so the caller
                            // sees the load's own code and then nextAction.
                            override fun onFailed(space: String, error: InterstitialError) {
                                try {
                                    loadingDialog.dismiss()
                                } catch (t: Throwable) {
                                    AdSpaceLog.w(t, "Failed to dismiss loading dialog on fail")
                                }
                                callback?.onFailed(space, error)
                                dispatchNextAction(guardedNextAction)
                            }

                            override fun onImpression(space: String) {
                                callback?.onImpression(space)
                            }

                            override fun onClicked(space: String) {
                                callback?.onClicked(space)
                            }

                            override fun onPaid(space: String, revenue: com.admob.adspace.banner.AdRevenue) {
                                callback?.onPaid(space, revenue)
                            }

                            override fun onDismissed(space: String) {
                                callback?.onDismissed(space)
                            }

                            override fun onAdLeftApplication(space: String) {
                                callback?.onAdLeftApplication(space)
                            }
                        }
                    )
                } else {
                    // 不显示 loading，但仍需在加载/展示后正确分发回调与 nextAction
                    load(
                        space = space,
                        callback = object : InterstitialCallback() {
                            // Without a dialog the wrapper differs only in skipping dismissal;
                            // onLoaded is still turned into showDirectly and never forwarded.
                            override fun onLoaded(space: String) {
                                // 不增加额外延迟，直接展示；展示失败时由全屏回调失败分支调用 onFailed 并触发 nextAction
                                showDirectly(space, activity, forceShow, callback, guardedNextAction)
                            }

                            override fun onFailed(space: String, error: InterstitialError) {
                                callback?.onFailed(space, error)
                                dispatchNextAction(guardedNextAction)
                            }

                            override fun onImpression(space: String) {
                                callback?.onImpression(space)
                            }

                            override fun onClicked(space: String) {
                                callback?.onClicked(space)
                            }

                            override fun onPaid(space: String, revenue: com.admob.adspace.banner.AdRevenue) {
                                callback?.onPaid(space, revenue)
                            }

                            override fun onDismissed(space: String) {
                                callback?.onDismissed(space)
                            }

                            override fun onAdLeftApplication(space: String) {
                                callback?.onAdLeftApplication(space)
                            }
                        }
                    )
                }
            } else {
                // Reached when loading is not allowed or a load for this space is already pending;
                // no onFailed is sent.
                dispatchNextAction(guardedNextAction)
            }
            return
        }

        // 有缓存广告，进行展示
        if (showLoading) {
            // Even with an ad already cached, the loading dialog stays up for a fixed 1500 ms
            // before the ad appears.
            showWithLoading(space, activity, forceShow, customLoadingView, callback, guardedNextAction)
        } else {
            showDirectly(space, activity, forceShow, callback, guardedNextAction)
        }
    }

    /**
     * 展示 Loading 后执行展示
     */
    private fun showWithLoading(
        space: String,
        activity: Activity,
        forceShow: Boolean,
        customLoadingView: View?,
        callback: InterstitialCallback?,
        nextAction: () -> Unit
    ) {
        // A caller-supplied view becomes the dialog content as it is; setContentView attaches it,
        // so a view that already has a parent cannot be used.
        val contentView = customLoadingView ?: createDefaultLoadingView(activity)

        val dialog = createAndShowLoadingDialog(activity, contentView)

        // The handler is bound to the main looper whatever thread show was called on, so dismissal
        // and showDirectly run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        // After the delay, showDirectly reads the cache again. If the entry was cleared meanwhile,
        // the caller gets -7 and nextAction. The interval is not checked a second time. If the
        // activity was finished or destroyed (e.g. rotated) meanwhile, its dialog's window may be
        // gone and no ad is shown on it: the caller gets -8 and nextAction, the ad stays cached.
        handler.postDelayed({
            try {
                dialog.dismiss()
            } catch (t: Throwable) {
                AdSpaceLog.w(t, "Failed to dismiss loading dialog")
            }
            if (activity.isFinishing || activity.isDestroyed) {
                dispatchError(space, callback, -8, "Activity finishing or destroyed")
                dispatchNextAction(nextAction)
            } else {
                showDirectly(space, activity, forceShow, callback, nextAction)
            }
        }, 1500)
    }

    /**
     * 创建并显示 Loading 对话框
     */
    private fun createAndShowLoadingDialog(activity: Activity, contentView: View): Dialog {
        // The translucent fullscreen theme with no title lets the content float over the activity,
        // and setCancelable(false) keeps the back key from closing it.
        val loadingDialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).apply {
            setContentView(contentView)
            setCancelable(false)
        }
        loadingDialog.show()
        return loadingDialog
    }

    /**
     * 默认 Loading 视图
     */
    private fun createDefaultLoadingView(context: Context): View {
        // Inflated with a null root, so the layout root's parent-related attributes are not
        // applied; the dialog becomes its parent later.
        val container = LayoutInflater.from(context).inflate(R.layout.dialog_loading_inter, null)

        // 代码中随机一个 waiting lottie 并应用到 dialog_loading_inter 的 LottieAnimationView 上
        try {
            // findViewById returns null when the layout lacks this ID, which leads to the
            // ProgressBar fallback rather than the catch block.
            val lottieView = container.findViewById<LottieAnimationView?>(R.id.lottieLoading)
            if (lottieView != null) {
                bindRandomLottieTo(lottieView)
            } else {
                // 如果布局中没有 lottie view，回退为程序化创建 ProgressBar
                val progress = createProgressBarView(context)
                (container as? ViewGroup)?.addView(progress)
            }
        } catch (e: Exception) {
            // Any exception thrown while binding lands here; the Lottie view is swapped for a
            // ProgressBar at the same child index so that layout order is kept.
            AdSpaceLog.w(e, "Failed to bind Lottie in layout, replacing with ProgressBar")
            // 如果 binding 失败，移除布局中的 lottie（若存在），并在原位置加入 ProgressBar
            val lottieView = container.findViewById<View?>(R.id.lottieLoading)
            val parent = lottieView?.parent as? ViewGroup
            // -1 means no position was found; the ProgressBar is then appended at the end of the
            // parent instead.
            val index = parent?.indexOfChild(lottieView) ?: -1
            if (lottieView != null) parent?.removeView(lottieView)
            val progress = createProgressBarView(context)
            if (parent != null) {
                // If the Lottie view has no parent, nothing is removed or added and the container
                // is returned as inflated.
                if (index >= 0) parent.addView(progress, index) else parent.addView(progress)
            }
        }

        return container
    }

    /**
     * 随机选择一个 waiting lottie 并设置到传入的 LottieAnimationView 上
     */
    private fun bindRandomLottieTo(lottieView: LottieAnimationView) {
        // Names are relative to the assets folder under lottie/; each call picks one uniformly
        // with List.random, so successive dialogs may differ.
        val lottieNames = listOf(
            "waiting4.lottie",
            "waiting8.lottie",
            "waiting10.lottie",
            "waiting12.lottie",
            "waiting13.lottie",
        )
        val chosen = lottieNames.random()
        val assetsLottie = "lottie/$chosen"
        lottieView.setAnimation(assetsLottie)
        // INFINITE keeps the animation looping as long as the dialog stays up, whether that is the
        // 1500 ms delay or a whole ad load.
        lottieView.repeatCount = LottieDrawable.INFINITE
        lottieView.playAnimation()
    }

    /**
     * 程序化创建 ProgressBar 视图（保留作为回退）
     */
    private fun createProgressBarView(context: Context): View {
        return ProgressBar(context).apply {
            // WRAP_CONTENT in both dimensions keeps the spinner at its natural size inside the
            // container.
            val size = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams = ViewGroup.LayoutParams(size, size)
        }
    }

    /**
     * 直接展示（内部使用）
     */
    internal fun showDirectly(
        space: String,
        activity: Activity,
        forceShow: Boolean,
        callback: InterstitialCallback?,
        nextAction: () -> Unit
    ) {
        // Callers reach here straight from show, after the 1500 ms dialog, or from a load
        // wrapper's onLoaded, and in each case the ad is looked up again at this moment.
        val ad = cache[space]

        if (ad == null) {
            dispatchError(space, callback, -7, "No ad in cache for space: $space")
            dispatchNextAction(nextAction)
            return
        }

        // 设置广告事件回调
        setupInterstitialAdEventCallback(ad, space, callback, nextAction)

        // 展示广告
        lastGlobalInterstitialShowTime = System.currentTimeMillis()
        // The show time is stamped before ad.show, so a show that later fails with -8 still starts
        // the global interval for every space.
        lastShowTimeCache[space] = lastGlobalInterstitialShowTime

        // The ad is removed before it is shown, so each loaded ad is shown at most once, and the
        // next show for this space needs a new load.
        cache.remove(space)

        // Results of this call come back only through the event callback attached above, which is
        // why it is set first.
        ad.show(activity)
    }

    /**
     * 设置插屏广告事件回调
     */
    private fun setupInterstitialAdEventCallback(
        ad: InterstitialAd,
        space: String,
        callback: InterstitialCallback?,
        nextAction: () -> Unit
    ) {
        // Except for onAdImpression and onAppEvent, each handler routes the caller's callback
        // through postToMain so that it runs on the main thread whatever thread the SDK uses.
        ad.adEventCallback = object : InterstitialAdEventCallback {
            override fun onAdDismissedFullScreenContent() {
                AdSpaceLog.d("InterstitialLoader: Ad dismissed for space: $space")
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onDismissed(space)
                    // Dismissal is the normal end of a shown ad and the point where control
                    // returns to the caller's flow.
                    dispatchNextAction(nextAction)
                }
            }

            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                AdSpaceLog.e("InterstitialLoader: Ad failed to show for space: $space, error: $fullScreenContentError")
                AdSpaceThreadDispatcher.postToMain {
                    // Show failures reuse code -8, the same code used when the activity was
                    // finishing before the delayed show.
                    callback?.onFailed(
                        space,
                        InterstitialError(-8, "Ad failed to show: ${fullScreenContentError.message}", "")
                    )
                    dispatchNextAction(nextAction)
                }
            }

            override fun onAdShowedFullScreenContent() {
                AdSpaceLog.d("InterstitialLoader: Ad showed for space: $space")
                AdSpaceThreadDispatcher.postToMain {
                    // The caller's onImpression is tied to the ad going full-screen, not to the
                    // SDK's onAdImpression, which only emits an event bus Impression.
                    callback?.onImpression(space)
                }
            }

            override fun onAdClicked() {
                AdSpaceLog.d("InterstitialLoader: Ad clicked for space: $space")
                // Events raised after showing carry an empty adUnitId, since only space is known
                // in this callback.
                getEventBus().emit(AdEvent.Clicked(space = space, adUnitId = ""))
                AdSpaceThreadDispatcher.postToMain {
                    callback?.onClicked(space)
                }
            }

            override fun onAdImpression() {
                AdSpaceLog.d("InterstitialLoader: Ad impression for space: $space")
                getEventBus().emit(AdEvent.Impression(space = space, adUnitId = ""))
            }

            override fun onAdPaid(value: AdValue) {
                AdSpaceLog.d("InterstitialLoader: Ad paid for space: $space, value: ${value.valueMicros}")
                // The value is converted once, and the same AdRevenue feeds both the Paid event
                // and the caller's onPaid.
                val adRevenue = com.admob.adspace.banner.AdRevenue.fromAdValue(value)

                getEventBus().emit(
                    AdEvent.Paid(
                        space = space,
                        adUnitId = "",
                        revenue = adRevenue.value,
                        currencyCode = adRevenue.currencyCode,
                        precision = adRevenue.precision
                    )
                )

                AdSpaceThreadDispatcher.postToMain {
                    callback?.onPaid(space, adRevenue)
                }
            }

            override fun onAppEvent(name: String, data: String) {
                // Only delegates to the interface default; app events reach neither the caller nor
                // the event bus.
                super.onAppEvent(name, data)
            }
        }
    }


    /**
     * 尝试下一个 waterfall
     */
    internal fun tryNextWaterfallId(space: String, config: AdSpaceConfig, currentIndex: Int, callback: InterstitialCallback?) {
        // Example: currentIndex 2 with 3 IDs gives nextIndex 3, which is not below 3, so the
        // waterfall ends with -9 and the loading mark is cleared.
        val nextIndex = currentIndex + 1
        AdSpaceLog.d("InterstitialLoader: tryNextWaterfallId - currentIndex: $currentIndex, nextIndex: $nextIndex, total IDs: ${config.ids.size}")

        if (nextIndex < config.ids.size) {
            AdSpaceLog.d("InterstitialLoader: Trying next waterfall ID: $nextIndex/${config.ids.size - 1}")
            loadWithWaterfall(space, config, nextIndex, callback)
        } else {
            AdSpaceLog.e("InterstitialLoader: All waterfall IDs exhausted for space: $space (tried ${config.ids.size} IDs)")
            dispatchError(space, callback, -9, "All waterfall IDs exhausted for space: $space")
            loadingSpaces.remove(space)
        }
    }

    /**
     * 派发错误
     */
    private fun dispatchError(space: String, callback: InterstitialCallback?, code: Int, message: String) {
        // Errors raised by this class carry an empty adUnitId, even after a waterfall ID was
        // tried.
        val error = InterstitialError(code = code, message = message, adUnitId = "")
        // Posted even when callback is null, in which case the posted task does nothing.
        AdSpaceThreadDispatcher.postToMain {
            callback?.onFailed(space, error)
        }
    }

    /**
     * 派发下一步动作
     */
    internal fun dispatchNextAction(nextAction: () -> Unit) {
        // Every nextAction dispatch in this class goes through here, and so through postToMain.
        AdSpaceThreadDispatcher.postToMain {
            nextAction()
        }
    }

    /**
     * 创建一个保证 nextAction 只会被调用一次的包装器，重复调用只记录警告日志。
     */
    private fun createExactlyOnceAction(nextAction: () -> Unit): () -> Unit {
        // compareAndSet checks and marks in one atomic step, so two threads racing to run the
        // action still let only one through.
        val invoked = AtomicBoolean(false)
        return {
            if (invoked.compareAndSet(false, true)) {
                nextAction()
            } else {
                AdSpaceLog.w("InterstitialLoader: Ignored duplicate nextAction dispatch")
            }
        }
    }

    /**
     * Unlike deferShowUntilAdMobReady there is no nextAction here; a timeout only reports -10 to
     * the callback.
     */
    private fun deferLoadUntilAdMobReady(
        space: String,
        callback: InterstitialCallback?
    ) {
        // 最多等待 5000ms，超时则回调失败
        AdMobReadinessGate.runWhenReady(
            "InterstitialLoader.load(space=$space)",
            5000L,
            {
                AdSpaceLog.d("InterstitialLoader: AdMob now ready, retrying load for space: $space")
                // Re-enters load from the top, so the SDK, type, config and loading checks run
                // again with the current state.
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
        forceShow: Boolean,
        loadIfNotAvailable: Boolean,
        showLoading: Boolean,
        customLoadingView: View?,
        callback: InterstitialCallback?,
        nextAction: () -> Unit
    ) {
        // 最多等待 5000ms，超时则回调失败并继续 nextAction
        AdMobReadinessGate.runWhenReady(
            "InterstitialLoader.show(space=$space)",
            5000L,
            {
                AdSpaceLog.d("InterstitialLoader: AdMob now ready, retrying show for space: $space")
                // Re-enters show with the same arguments, so the interval check is measured at
                // retry time, not at the original call.
                show(space, activity, forceShow, loadIfNotAvailable, showLoading, customLoadingView, callback, nextAction)
            },
            {
                dispatchError(space, callback, -10, "Timed out waiting for AdMob initialization")
                dispatchNextAction(nextAction)
            }
        )
    }

    /**
     * 检查 SDK 是否已初始化（不抛异常）
     */
    private fun isSDKInitialized(): Boolean {
        // getConfigManager serves as a probe: any Exception it throws counts as uninitialized and
        // is logged instead of reaching the caller.
        return try {
            getConfigManager()
            true
        } catch (e: Exception) {
            AdSpaceLog.e(e, "InterstitialLoader: AdSpaceSDK not initialized")
            false
        }
    }

    private fun getConfigManager(): ConfigManager {
        return AdSpaceSdkFacade.getConfigManager()
    }

    internal fun getEventBus(): EventBus {
        return AdSpaceSdkFacade.getEventBus()
    }

    /**
     * 清理缓存
     */
    fun clearCache(space: String) {
        // Removing the loading mark does not cancel a request in flight; if that request later
        // loads, onAdLoaded still stores its ad in cache.
        cache.remove(space)
        lastShowTimeCache.remove(space)
        loadingSpaces.remove(space)
        AdSpaceLog.d("InterstitialLoader: Cleared cache for space: $space")
    }

    /**
     * 清理所有缓存
     */
    fun clearAllCache() {
        // Applies to every space, and requests already sent still write their ads into the emptied
        // cache when they succeed.
        cache.clear()
        lastShowTimeCache.clear()
        loadingSpaces.clear()
        AdSpaceLog.d("InterstitialLoader: Cleared all cache")
    }

    /**
     * 检查是否已加载
     */
    fun isLoaded(space: String): Boolean {
        // True only between a successful load and the next showDirectly or clear; it checks
        // neither the interval nor AdMob state.
        return cache.containsKey(space)
    }

    /**
     * 检查是否就绪（可展示）
     */
    fun isReady(space: String): Boolean {
        // Each gate mirrors a check in show, without any forceShow bypass: AdMob ready, ad cached,
        // no load pending, config present, interval elapsed.
        if (!AdSpaceSdkFacade.isAdMobReady()) {
            return false
        }
        if (!isLoaded(space)) {
            return false
        }
        if (loadingSpaces.contains(space)) {
            return false
        }

        val configManager = getConfigManager()
        configManager.getSpaceConfig(space) ?: return false

        val now = System.currentTimeMillis()
        val lastShow = lastGlobalInterstitialShowTime
        val minInterval = configManager.getMinInterval(space)

        // Example: minInterval 30000 with the last show 31000 ms ago gives true; 29000 ms ago
        // gives false, though show with forceShow would still show the ad.
        return now - lastShow >= minInterval
    }
}
