// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.rewarded

import android.app.Activity
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.StandInAds

class RewardedAd(val adUnitId: String) {
    @Volatile
    var adEventCallback: RewardedAdEventCallback? = null

    /** The reward goes to [onUserEarnedRewardListener] after paid and before dismissed. */
    fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) {
        StandInAds.showFullScreen(activity, { adEventCallback }) {
            onUserEarnedRewardListener.onUserEarnedReward(RewardItem("coins", 10))
        }
    }

    companion object {
        fun load(adRequest: AdRequest, adLoadCallback: AdLoadCallback<RewardedAd>) {
            StandInAds.answerLoad(adRequest.adUnitId, adLoadCallback) { RewardedAd(adRequest.adUnitId) }
        }
    }
}
