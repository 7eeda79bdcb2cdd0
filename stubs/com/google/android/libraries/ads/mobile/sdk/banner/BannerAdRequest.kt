// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.banner

import android.os.Bundle

class BannerAdRequest private constructor(
    val adUnitId: String,
    val adSize: AdSize,
    val googleExtrasBundle: Bundle?,
) {
    class Builder(private val adUnitId: String, private val adSize: AdSize) {
        private var googleExtrasBundle: Bundle? = null

        /** A "collapsible" key ("top" or "bottom") asks for a collapsible banner. */
        fun setGoogleExtrasBundle(extras: Bundle): Builder = apply { googleExtrasBundle = extras }

        fun build(): BannerAdRequest = BannerAdRequest(adUnitId, adSize, googleExtrasBundle)
    }
}
