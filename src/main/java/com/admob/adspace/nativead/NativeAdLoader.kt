/*
 * Loads one native ad for a named space by trying that space's configured ad unit IDs in order,
 * falling through to the next ID each time one fails. The public load entry point looks up the
 * config, then hands off to the recursive waterfall. The waterfall builds a request per ID and
 * calls the mobile ads loader. The shared loadingSpaces set marks a space as in flight from its
 * first attempt until a success or until every ID has failed. Each outcome emits a Loaded or
 * Failed event on the event bus and finishes with exactly one LoadCallback call.
 */
package com.admob.adspace.nativead

import android.content.Context
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.config.AdSpaceConfig
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.EventBus
import com.admob.adspace.core.logging.AdSpaceLog
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.VideoController
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import java.util.concurrent.ConcurrentHashMap

object NativeAdLoader {

    /**
     * Names of spaces with a request in flight; a concurrent set, because the SDK callbacks that
     * remove entries may run on a different thread from callers of load.
     */
    private val loadingSpaces = ConcurrentHashMap.newKeySet<String>()

    interface LoadCallback {
        fun onLoaded(entry: NativeAdEntry)
        fun onFailed(error: NativeAdError)
    }

    /**
     * A missing config fails at once with code -4. A space that is already loading returns without
     * calling the callback at all, so only the first caller receives the result.
     */
    fun load(space: String, isFullScreen: Boolean = false, callback: LoadCallback) {
        AdSpaceLog.d("NativeAdLoader: Loading native ad for space: $space, isFullScreen: $isFullScreen")

        val config = getSpaceConfig(space)
        if (config == null) {
            callback.onFailed(NativeAdError(-4, "Space config not found: $space"))
            return
        }

        if (loadingSpaces.contains(space)) {
            AdSpaceLog.d("NativeAdLoader: Already loading for space: $space, skip")
            return
        }

        // The waterfall always starts at index 0 of config.ids.
        loadWithWaterfall(space, config, 0, isFullScreen, callback)
    }

    /**
     * True from the first waterfall attempt until success or exhaustion, including the gaps
     * between retries.
     */
    fun isLoading(space: String): Boolean = loadingSpaces.contains(space)

    private fun loadWithWaterfall(
        space: String,
        config: AdSpaceConfig,
        currentIndex: Int,
        isFullScreen: Boolean,
        callback: LoadCallback
    ) {
        // With an empty ids list this fires on the first call, so the error carries an empty
        // adUnitId. It still reports code -6, the same code as a real exhaustion.
        if (currentIndex >= config.ids.size) {
            AdSpaceLog.e("NativeAdLoader: All waterfall IDs exhausted for space: $space")
            loadingSpaces.remove(space)
            callback.onFailed(
                NativeAdError(
                    code = -6,
                    message = "All waterfall IDs exhausted for space: $space",
                    adUnitId = config.ids.firstOrNull() ?: ""
                )
            )
            return
        }

        val adUnitId = config.ids[currentIndex]
        AdSpaceLog.d("NativeAdLoader: Trying waterfall index $currentIndex/${config.ids.size - 1}, adUnitId: $adUnitId")

        // Adding is repeated on every retry; because this is a set, the repeats have no effect and
        // the space stays marked until the final outcome.
        loadingSpaces.add(space)

        val request = buildRequest(adUnitId, config, isFullScreen)

        com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader.load(
            request,
            object : NativeAdLoaderCallback {
                override fun onNativeAdLoaded(nativeAd: NativeAd) {
                    AdSpaceLog.d("NativeAdLoader: Ad loaded for space: $space, index: $currentIndex, adUnitId: $adUnitId")
                    loadingSpaces.remove(space)

                    setupVideoCallbacks(nativeAd)

                    getEventBus()?.emit(
                        AdEvent.Loaded(
                            space = space,
                            adUnitId = adUnitId
                        )
                    )

                    val entry = NativeAdEntry(
                        nativeAd = nativeAd,
                        adUnitId = adUnitId,
                        space = space,
                        isFullScreen = isFullScreen
                    )
                    callback.onLoaded(entry)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // LoadAdError.code is an enum, so this is its declaration position rather than
                    // a numeric network code.
                    val errorCode = adError.code.ordinal
                    val errorMessage = adError.message
                    AdSpaceLog.e("NativeAdLoader: Ad failed for space: $space, index: $currentIndex, error: $errorCode - $errorMessage")

                    getEventBus()?.emit(
                        AdEvent.Failed(
                            space = space,
                            adUnitId = adUnitId,
                            errorCode = errorCode,
                            errorMessage = errorMessage
                        )
                    )

                    // Failure does not clear loadingSpaces here; the next attempt or the
                    // exhaustion branch decides that.
                    tryNextWaterfallId(space, config, currentIndex, isFullScreen, callback)
                }
            }
        )
    }

    /**
     * Video starts muted according to config.mute. Only the NATIVE ad type is requested.
     * Full-screen requests additionally ask for portrait media.
     */
    private fun buildRequest(
        adUnitId: String,
        config: AdSpaceConfig,
        isFullScreen: Boolean
    ): NativeAdRequest {
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(config.mute)
            .build()

        val adChoicesPlacement = NativeAdChoicesHelper.toPlacement(config.adChoicesPosition)

        val requestBuilder = NativeAdRequest.Builder(adUnitId, listOf(NativeAd.NativeAdType.NATIVE))
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(adChoicesPlacement)

        if (isFullScreen) {
            requestBuilder.setMediaAspectRatio(NativeAd.NativeMediaAspectRatio.PORTRAIT)
        }

        return requestBuilder.build()
    }

    /**
     * Example with three IDs: a failure at index 2 gives nextIndex 3, which is not below 3. The
     * space is unmarked and onFailed reports -6 with "Tried 3 IDs". The reported adUnitId is
     * always the first ID, not the one that failed last.
     */
    internal fun tryNextWaterfallId(
        space: String,
        config: AdSpaceConfig,
        currentIndex: Int,
        isFullScreen: Boolean,
        callback: LoadCallback
    ) {
        val nextIndex = currentIndex + 1
        if (nextIndex < config.ids.size) {
            loadWithWaterfall(space, config, nextIndex, isFullScreen, callback)
        } else {
            AdSpaceLog.e("NativeAdLoader: All waterfall IDs exhausted for space: $space")
            loadingSpaces.remove(space)
            callback.onFailed(
                NativeAdError(
                    code = -6,
                    message = "All waterfall IDs exhausted for space: $space. Tried ${config.ids.size} IDs",
                    adUnitId = config.ids.firstOrNull() ?: ""
                )
            )
        }
    }

    /**
     * The attached lifecycle callbacks only log; ads without a video controller are skipped.
     */
    internal fun setupVideoCallbacks(nativeAd: NativeAd) {
        val videoContent = nativeAd.mediaContent
        if (videoContent.videoController == null) {
            AdSpaceLog.d("NativeAdLoader: No video content or controller available")
            return
        }

        videoContent.videoController?.let { videoController ->
            AdSpaceLog.d("NativeAdLoader: Setting up video lifecycle callbacks")

            videoController.setVideoLifecycleCallbacks(
                object : VideoController.VideoLifecycleCallbacks {
                    override fun onVideoStart() {
                        AdSpaceLog.d("NativeAdLoader: Video started")
                    }

                    override fun onVideoPlay() {
                        AdSpaceLog.d("NativeAdLoader: Video playing")
                    }

                    override fun onVideoPause() {
                        AdSpaceLog.d("NativeAdLoader: Video paused")
                    }

                    override fun onVideoEnd() {
                        AdSpaceLog.d("NativeAdLoader: Video ended")
                    }

                    override fun onVideoMute(isMuted: Boolean) {
                        AdSpaceLog.d("NativeAdLoader: Video muted: $isMuted")
                    }
                }
            )
        }
    }

    private fun getContext(): Context? {
        return try {
            AdSpaceSDK.configManager.getContext()
        } catch (e: Exception) {
            AdSpaceLog.e(e, "NativeAdLoader: Failed to get context")
            null
        }
    }

    private fun getSpaceConfig(space: String): AdSpaceConfig? {
        return try {
            // Any exception from the config manager becomes null, which load reports as -4, the
            // same as a space with no config.
            AdSpaceSDK.configManager.getSpaceConfig(space)
        } catch (e: Exception) {
            AdSpaceLog.e(e, "NativeAdLoader: Failed to get space config: $space")
            null
        }
    }

    private fun getEventBus(): EventBus? {
        return try {
            // Returning null on failure lets callers skip event emission through ?. while the ad
            // load itself continues.
            AdSpaceSDK.eventBus
        } catch (e: Exception) {
            AdSpaceLog.e(e, "NativeAdLoader: Failed to get EventBus")
            null
        }
    }
}
