package com.admob.adspace.rewardedinterstitial

import com.admob.adspace.banner.AdRevenue

/**
 * Callback interface for rewarded interstitial ad events
 */
interface RewardedInterstitialCallback {
    /**
     * Called when rewarded interstitial is loaded successfully
     * @param space Space ID that was loaded
     */
    fun onLoaded(space: String) {}

    /**
     * Called when loading failed
     * @param space Space ID that failed to load
     * @param error Error information
     */
    fun onFailed(space: String, error: RewardedInterstitialError) {}

    /**
     * Called when an impression is recorded
     * @param space Space ID
     */
    fun onImpression(space: String) {}

    /**
     * Called when an ad is clicked
     * @param space Space ID
     */
    fun onClicked(space: String) {}

    /**
     * Called when paid event occurs (revenue tracking)
     * @param space Space ID
     * @param revenue Revenue information
     */
    fun onPaid(space: String, revenue: AdRevenue) {}

    /**
     * Called when the rewarded interstitial is dismissed
     * @param space Space ID
     */
    fun onDismissed(space: String) {}

    /**
     * Called when ad leaves the application
     * @param space Space ID
     */
    fun onAdLeftApplication(space: String) {}

    /**
     * Called when user earns reward
     * @param space Space ID
     * @param rewardType Reward type
     * @param rewardAmount Reward amount
     */
    fun onUserEarnedReward(space: String, rewardType: String, rewardAmount: Int) {}
}
