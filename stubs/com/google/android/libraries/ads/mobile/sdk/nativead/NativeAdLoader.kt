// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.nativead

import com.google.android.libraries.ads.mobile.sdk.common.StandInAds

object NativeAdLoader {
    /**
     * Answers on the main looper after returning: a well-formed ad unit id loads a [NativeAd] with
     * the default assets, any other fails with an invalid-request error.
     */
    fun load(nativeAdRequest: NativeAdRequest, nativeAdLoaderCallback: NativeAdLoaderCallback) {
        StandInAds.post {
            if (StandInAds.isValidAdUnitId(nativeAdRequest.adUnitId)) {
                nativeAdLoaderCallback.onNativeAdLoaded(NativeAd())
            } else {
                nativeAdLoaderCallback.onAdFailedToLoad(StandInAds.invalidRequest(nativeAdRequest.adUnitId))
            }
        }
    }
}
