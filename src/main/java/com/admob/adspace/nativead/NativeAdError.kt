package com.admob.adspace.nativead

/**
 * Error info for native ad load failures.
 */
data class NativeAdError(
    val code: Int,
    val message: String,
    val adUnitId: String = ""
)
