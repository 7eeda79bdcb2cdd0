/*
 * Bundles a numeric failure code, a readable message and the related ad unit id.
 */
package com.admob.adspace.rewardedinterstitial

/**
 * Error information for rewarded interstitial operations
 */
data class RewardedInterstitialError(
    val code: Int,
    val message: String,
    val adUnitId: String
) {
    /**
     * Shared failure codes, all negative.
     */
    companion object {
        const val SDK_NOT_INITIALIZED = -1
        const val LOAD_FAILED = -2
        const val SHOW_FAILED = -3
        const val NO_AD_AVAILABLE = -4
    }
}
