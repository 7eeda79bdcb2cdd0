/*
 * Exercises SpaceRewardedInterstitial: an ad is preloaded or loaded on demand by show, the reward
 * arrives through the callback and the onUserEarnedReward lambda before dismissal, and a show that
 * fails reaches onFailureUserNotEarn. Counters for granted and refused rewards belong to each test
 * instance; the shared cache is cleared after every test and at the start of each one.
 */
package com.admob.adspace.rewardedinterstitial

import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.FullScreenKit
import com.admob.adspace.TestSdk
import com.admob.adspace.config.AdsType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedInterstitialTest {

    /**
     * Records loaded, failure codes, rewards as type and amount, and dismissal, in the order they
     * fire.
     */
    private class Events : RewardedInterstitialCallback {
        val list = mutableListOf<String>()
        override fun onLoaded(space: String) { list += "loaded" }
        override fun onFailed(space: String, error: RewardedInterstitialError) { list += "failed:${error.code}" }
        override fun onDismissed(space: String) { list += "dismissed" }
        override fun onUserEarnedReward(space: String, rewardType: String, rewardAmount: Int) { list += "reward:$rewardType:$rewardAmount" }
    }

    private var earned = 0
    private var notEarned = 0

    /**
     * Every show passes both counting lambdas, so earned and notEarned tally grants and refusals
     * across one test.
     */
    private fun show(space: String, activity: android.app.Activity, callback: RewardedInterstitialCallback? = null) =
        SpaceRewardedInterstitial.show(space, activity, callback = callback, onUserEarnedReward = { earned++ }, onFailureUserNotEarn = { notEarned++ })

    @After
    fun tearDown() = SpaceRewardedInterstitial.clearCache()

    @Test
    fun preloadThenShowGrantsTheRewardAfterDismissal() {
        val controller = TestSdk.startWithAds()
        SpaceRewardedInterstitial.clearCache()
        val events = Events()
        SpaceRewardedInterstitial.preload("reward_inter_home", callback = events)
        TestSdk.idleUntil { SpaceRewardedInterstitial.isLoaded("reward_inter_home") }
        assertTrue(SpaceRewardedInterstitial.isReady("reward_inter_home"))

        show("reward_inter_home", controller.get(), events)
        TestSdk.idleUntil { "dismissed" in events.list }
        TestSdk.idle(1000)
        // The expected order is loaded, reward coins:10, dismissed; the shown ad leaves the space
        // unloaded.
        assertEquals(listOf("loaded", "reward:coins:10", "dismissed"), events.list)
        assertEquals(1, earned)
        assertEquals(0, notEarned)
        assertFalse(SpaceRewardedInterstitial.isLoaded("reward_inter_home"))
        controller.pause().stop().destroy()
    }

    @Test
    fun showLoadsWhenNeededGrantsWhenNoAdMayShowAndFailsOnAFinishingActivity() {
        val controller = TestSdk.startWithAds()
        val activity = controller.get()
        SpaceRewardedInterstitial.clearCache()
        // No preload here: show loads and then displays, which the one impression and one grant
        // confirm.
        show("reward_inter_home", activity)
        TestSdk.idle(1000)
        assertEquals(1, FullScreenKit.impressions("reward_inter_home"))
        assertEquals(1 to 0, earned to notEarned)

        // no ad may be shown: the reward is granted at once
        AdSpaceSDK.setAdTypeEnabled(AdsType.REWARD_INTER, false)
        try {
            show("reward_inter_home", activity)
        } finally {
            // Restored in finally so a thrown show cannot leave rewarded interstitials disabled.
            AdSpaceSDK.setAdTypeEnabled(AdsType.REWARD_INTER, true)
        }
        show("no_such_space", activity)
        FullScreenKit.withSdkNotInitialized { show("reward_inter_home", activity) }
        assertEquals(4 to 0, earned to notEarned)

        SpaceRewardedInterstitial.preload("reward_inter_home", callback = Events())
        TestSdk.idleUntil { SpaceRewardedInterstitial.isLoaded("reward_inter_home") }
        // Showing a preloaded ad on a finishing activity fails with -8, then dismisses, and is the
        // only refusal counted.
        activity.finish()
        val events = Events()
        show("reward_inter_home", activity, events)
        TestSdk.idle(1000)
        assertEquals(listOf("failed:-8", "dismissed"), events.list)
        assertEquals(4 to 1, earned to notEarned)

        SpaceRewardedInterstitial.preload("reward_inter_home", callback = Events())
        TestSdk.idleUntil { SpaceRewardedInterstitial.isLoaded("reward_inter_home") }
        // Clearing one space unloads the ad just preloaded for it.
        SpaceRewardedInterstitial.clearCache("reward_inter_home")
        assertFalse(SpaceRewardedInterstitial.isLoaded("reward_inter_home"))
        controller.pause().stop().destroy()
    }
}
