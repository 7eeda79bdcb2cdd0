/*
 * Declares the listener for rewarded-ad events per space. Every method has an empty default body,
 * so implementers override only the events they need.
 */
package com.admob.adspace.rewarded

import com.admob.adspace.banner.AdRevenue

interface RewardedCallback {
    fun onLoaded(space: String) {}
    fun onFailed(space: String, error: RewardedError) {}

    fun onImpression(space: String) {}
    fun onClicked(space: String) {}
    fun onPaid(space: String, revenue: AdRevenue) {}
    fun onDismissed(space: String) {}
    fun onAdLeftApplication(space: String) {}
    fun onUserEarnedReward(space: String, rewardType: String, rewardAmount: Int) {}
}
