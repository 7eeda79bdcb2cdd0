package com.admob.adspace.nativead.compose

import com.admob.adspace.nativead.NativeAdError
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd

/**
 * Immutable UI state snapshot exposed by the compose helpers.
 */
data class NativeAdState(
    val nativeAd: NativeAd? = null,
    val isLoading: Boolean = true,
    val error: NativeAdError? = null,
)
