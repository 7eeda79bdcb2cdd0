// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.interstitial

import android.app.Activity
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.StandInAds

class InterstitialAd(val adUnitId: String) {
    @Volatile
    var adEventCallback: InterstitialAdEventCallback? = null

    fun show(activity: Activity) {
        StandInAds.showFullScreen(activity, { adEventCallback })
    }

    companion object {
        fun load(adRequest: AdRequest, adLoadCallback: AdLoadCallback<InterstitialAd>) {
            StandInAds.answerLoad(adRequest.adUnitId, adLoadCallback) { InterstitialAd(adRequest.adUnitId) }
        }
    }
}
