package com.admob.adspace.nativead

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd

/**
 * Data class representing a cached native ad entry.
 * Holds a loaded AdMob NativeAd object plus metadata for cache management.
 */
data class NativeAdEntry(
    val nativeAd: NativeAd,
    val adUnitId: String,
    val space: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isFullScreen: Boolean = false
)
