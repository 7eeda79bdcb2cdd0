package com.admob.adspace.banner

import android.content.Context
import com.google.android.libraries.ads.mobile.sdk.banner.AdView

/**
 * Creates the ads SDK's banner view that BannerLoader loads into.
 */
internal object AdViewJavaHelper {
    @JvmStatic
    fun createAdView(context: Context): AdView = AdView(context)
}
