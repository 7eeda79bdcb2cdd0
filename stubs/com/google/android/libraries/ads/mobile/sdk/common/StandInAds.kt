// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.common

import android.app.Activity
import android.os.Handler
import android.os.Looper

/** Shared behaviour of the stand-in: main-looper posting, ad unit check, fixed values. */
internal object StandInAds {
    private val adUnitPattern = Regex("ca-app-pub-\\d+/\\d+")

    /** Always posts, even from the main thread, so answers come after the call returns. */
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    fun isValidAdUnitId(adUnitId: String): Boolean = adUnitPattern.matches(adUnitId)

    fun invalidRequest(adUnitId: String): LoadAdError =
        LoadAdError(LoadAdError.ErrorCode.INVALID_REQUEST, "Invalid ad unit id: $adUnitId")

    fun sampleAdValue(): AdValue = AdValue(1000L, "USD", AdValue.PrecisionType.ESTIMATED)

    /** Posts the load answer: [create] for a well-formed ad unit id, an invalid-request error otherwise. */
    fun <T> answerLoad(adUnitId: String, callback: AdLoadCallback<T>, create: () -> T) {
        post {
            if (isValidAdUnitId(adUnitId)) {
                callback.onAdLoaded(create())
            } else {
                callback.onAdFailedToLoad(invalidRequest(adUnitId))
            }
        }
    }

    /**
     * Full-screen show: fails on a finishing or destroyed activity; otherwise posts, in order,
     * showed, impression, paid, the reward (when [reward] is given) and dismissed. The callback is
     * read when each step runs.
     */
    fun showFullScreen(
        activity: Activity,
        events: () -> FullScreenContentEventCallback?,
        reward: (() -> Unit)? = null,
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            post {
                events()?.onAdFailedToShowFullScreenContent(
                    FullScreenContentError("Activity is finishing or destroyed"),
                )
            }
            return
        }
        post { events()?.onAdShowedFullScreenContent() }
        post { events()?.onAdImpression() }
        post { events()?.onAdPaid(sampleAdValue()) }
        if (reward != null) post { reward() }
        post { events()?.onAdDismissedFullScreenContent() }
    }
}
