// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.nativead

import android.graphics.Color
import android.graphics.drawable.ColorDrawable

/** A native ad with plain assets; the defaults are what a stand-in load serves. */
class NativeAd(
    val headline: String? = "Stand-in headline",
    val body: String? = "Stand-in body text",
    val callToAction: String? = "Install",
    val advertiser: String? = "Stand-in advertiser",
    val store: String? = "Google Play",
    val price: String? = "Free",
    val starRating: Double? = 4.5,
    val icon: Image? = Image(ColorDrawable(Color.GRAY)),
    val mediaContent: MediaContent = MediaContent(),
) {
    @Volatile
    var adEventCallback: NativeAdEventCallback? = null

    fun destroy() {
        adEventCallback = null
    }

    enum class NativeAdType { NATIVE }

    enum class NativeMediaAspectRatio { PORTRAIT }
}
