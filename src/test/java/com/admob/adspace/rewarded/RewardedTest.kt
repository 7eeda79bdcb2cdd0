/*
 * Checks SpaceRewarded end to end: preload or show loads a rewarded ad per space, show reports the
 * reward through both the callback and the onUserEarnedReward lambda, and a failed show calls
 * onFailureUserNotEarn. The earned and notEarned counters live on the test instance, while the
 * rewarded cache is shared and cleared after each test.
 */
package com.admob.adspace.rewarded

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
class RewardedTest {

    private class Events : RewardedCallback {
        val list = mutableListOf<String>()
        override fun onLoaded(space: String) { list += "loaded" }
        override fun onFailed(space: String, error: RewardedError) { list += "failed:${error.code}" }
        override fun onDismissed(space: String) { list += "dismissed" }
        override fun onUserEarnedReward(space: String, rewardType: String, rewardAmount: Int) { list += "reward:$rewardType:$rewardAmount" }
    }

    private var earned = 0
    private var notEarned = 0

    /**
     * Routes every show through the two counting lambdas so each test can assert how many times
     * the user was granted or refused a reward.
     */
    private fun show(space: String, activity: android.app.Activity, callback: RewardedCallback? = null) =
        SpaceRewarded.show(space, activity, callback = callback, onUserEarnedReward = { earned++ }, onFailureUserNotEarn = { notEarned++ })

    @After
    fun tearDown() = SpaceRewarded.clearCache()

    @Test
    fun preloadThenShowGrantsTheRewardAfterDismissal() {
        val controller = TestSdk.startWithAds()
        SpaceRewarded.clearCache()
        val events = Events()
        SpaceRewarded.preload("reward_home", callback = events)
        TestSdk.idleUntil { SpaceRewarded.isLoaded("reward_home") }
        assertTrue(SpaceRewarded.isReady("reward_home"))

        show("reward_home", controller.get(), events)
        TestSdk.idleUntil { "dismissed" in events.list }
        TestSdk.idle(1000)
        // The reward event comes before dismissed, and the shown ad leaves the space unloaded.
        assertEquals(listOf("loaded", "reward:coins:10", "dismissed"), events.list)
        assertEquals(1, earned)
        assertEquals(0, notEarned)
        assertFalse(SpaceRewarded.isLoaded("reward_home"))
        controller.pause().stop().destroy()
    }

    @Test
    fun showLoadsWhenNeededGrantsWhenNoAdMayShowAndFailsOnAFinishingActivity() {
        val controller = TestSdk.startWithAds()
        val activity = controller.get()
        SpaceRewarded.clearCache()
        // With nothing cached, show loads first and then shows, giving one impression and one
        // grant.
        show("reward_home", activity)
        TestSdk.idle(1000)
        assertEquals(1, FullScreenKit.impressions("reward_home"))
        assertEquals(1 to 0, earned to notEarned)

        // no ad may be shown: the reward is granted at once
        AdSpaceSDK.setAdTypeEnabled(AdsType.REWARD, false)
        try {
            show("reward_home", activity)
        } finally {
            AdSpaceSDK.setAdTypeEnabled(AdsType.REWARD, true)
        }
        show("no_such_space", activity)
        FullScreenKit.withSdkNotInitialized { show("reward_home", activity) }
        assertEquals(4 to 0, earned to notEarned)

        SpaceRewarded.preload("reward_home", callback = Events())
        TestSdk.idleUntil { SpaceRewarded.isLoaded("reward_home") }
        // A finishing activity makes the preloaded ad fail with -8, followed by dismissed, and
        // only this case counts as not earned.
        activity.finish()
        val events = Events()
        show("reward_home", activity, events)
        TestSdk.idle(1000)
        assertEquals(listOf("failed:-8", "dismissed"), events.list)
        assertEquals(4 to 1, earned to notEarned)

        SpaceRewarded.preload("reward_home", callback = Events())
        TestSdk.idleUntil { SpaceRewarded.isLoaded("reward_home") }
        // clearCache with a space drops that space's loaded ad.
        SpaceRewarded.clearCache("reward_home")
        assertFalse(SpaceRewarded.isLoaded("reward_home"))
        controller.pause().stop().destroy()
    }
}
