package com.admob.adspace.interstitial

/**
 * Represents an error that occurred during interstitial ad loading or presentation.
 *
 * @param code The error code identifier
 * @param message A human-readable description of the error
 * @param adUnitId The specific AdMob ad unit ID involved in the failure
 */
data class InterstitialError(
    val code: Int,
    val message: String,
    val adUnitId: String
)
