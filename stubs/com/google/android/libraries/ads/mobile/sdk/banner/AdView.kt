// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.banner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.StandInAds

/** A plain frame that loads stand-in banners; it draws nothing. */
class AdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private var bannerAd: BannerAd? = null

    /**
     * Answers on the main looper after returning: a well-formed ad unit id loads a [BannerAd]
     * (collapsible when the request's extras carry "collapsible"), any other fails.
     */
    fun loadAd(adRequest: BannerAdRequest, adLoadCallback: AdLoadCallback<BannerAd>) {
        StandInAds.answerLoad(adRequest.adUnitId, adLoadCallback) {
            val collapsible = adRequest.googleExtrasBundle?.getString("collapsible") != null
            BannerAd(adRequest.adUnitId, collapsible).also { bannerAd = it }
        }
    }

    fun destroy() {
        bannerAd?.adEventCallback = null
        bannerAd = null
        removeAllViews()
    }
}
