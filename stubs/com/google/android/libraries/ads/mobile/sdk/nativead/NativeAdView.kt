// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.libraries.ads.mobile.sdk.common.StandInAds

/** A plain frame that holds a native ad's asset views. */
class NativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var advertiserView: View? = null
    var storeView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null

    /**
     * Posts one impression and then one paid event to the ad's event callback on the main looper;
     * a click on the call-to-action view set at this point reports a click.
     */
    fun registerNativeAd(nativeAd: NativeAd, mediaView: MediaView?) {
        if (mediaView != null) this.mediaView = mediaView
        callToActionView?.setOnClickListener { nativeAd.adEventCallback?.onAdClicked() }
        StandInAds.post { nativeAd.adEventCallback?.onAdImpression() }
        StandInAds.post { nativeAd.adEventCallback?.onAdPaid(StandInAds.sampleAdValue()) }
    }
}
