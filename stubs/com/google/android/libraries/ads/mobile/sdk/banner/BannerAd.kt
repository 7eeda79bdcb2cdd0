// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.banner

import com.google.android.libraries.ads.mobile.sdk.common.StandInAds

class BannerAd(val adUnitId: String, val isCollapsible: Boolean) {
    private var eventsReported = false

    /**
     * The first non-null callback set gets one impression and then one paid event, each posted on
     * the main looper.
     */
    var adEventCallback: BannerAdEventCallback? = null
        set(value) {
            field = value
            if (value != null && !eventsReported) {
                eventsReported = true
                StandInAds.post { adEventCallback?.onAdImpression() }
                StandInAds.post { adEventCallback?.onAdPaid(StandInAds.sampleAdValue()) }
            }
        }
}
