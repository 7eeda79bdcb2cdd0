package com.admob.adspace.nativead

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView

/**
 * Callback for native ad lifecycle events.
 */
interface NativeAdCallback {

    /**
     * Called when a native ad is loaded and ready to be displayed.
     * The [nativeAd] is the raw AdMob NativeAd object.
     *
     * @param nativeAdView The NativeAdView hosting the native ad assets
     * @param nativeAd The loaded AdMob NativeAd object
     * @param space The AdSpace space identifier
     */
    fun onLoaded(nativeAdView: NativeAdView, nativeAd: NativeAd, space: String)

    /**
     * Called when a native ad failed to load.
     *
     * @param space The AdSpace space identifier
     * @param error The error details
     */
    fun onFailed(space: String, error: NativeAdError)

    /**
     * Called when the native ad is impressed (shown to user).
     */
    fun onImpression(space: String) {}

    /**
     * Called when the native ad is clicked.
     */
    fun onClicked(space: String) {}

    /**
     * Called when paid event is triggered for this ad.
     */
    fun onPaid(space: String, revenue: NativeAdRevenue) {}
}
