package com.admob.adspace.banner

import com.google.android.libraries.ads.mobile.sdk.banner.AdView

/**
 * Receives banner lifecycle events by space; each method defaults to doing nothing, so
 * implementers override only what they need.
 */
interface BannerCallback {
    fun onLoaded(adView: AdView, space: String) {}
    fun onFailed(space: String, error: BannerError) {}
    fun onImpression(space: String) {}
    fun onClicked(space: String) {}
    fun onPaid(space: String, revenue: AdRevenue) {}
    fun onCollapsed(space: String, position: CollapsiblePosition) {}
}
