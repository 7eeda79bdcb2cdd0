/*
 * Exercises the three interstitial entry points under Robolectric against TestSdk's ad spaces.
 * SpaceInterstitial handles preload and show, SpaceInterstitialSplash does a timed load-and-show
 * on a splash screen, and SpaceInterstitialResume shows an ad when the app returns from the
 * background. Each test checks the order of the host callback's calls, how often nextAction ran
 * (counted by next), and the impressions FullScreenKit records per space. The global minimum
 * interval and the caches are shared between spaces, so tearDown cancels the splash, unregisters
 * the resume ad and clears the cache after every test.
 */
package com.admob.adspace.interstitial

import android.app.Activity
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.FullScreenKit
import com.admob.adspace.R
import com.admob.adspace.TestSdk
import com.admob.adspace.config.AdsType
import com.admob.adspace.ui.dialogs.DialogWelcomeBackAds
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.libraries.ads.mobile.sdk.common.AdActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {

    /**
     * Records each callback as a short string, so the sequence of loaded, failed with its code,
     * impression and dismissed compares as one list.
     */
    private class Events : InterstitialCallback() {
        val list = mutableListOf<String>()
        override fun onLoaded(space: String) { list += "loaded" }
        override fun onFailed(space: String, error: InterstitialError) { list += "failed:${error.code}" }
        override fun onImpression(space: String) { list += "impression" }
        override fun onDismissed(space: String) { list += "dismissed" }
    }

    private var next = 0
    /**
     * Stands for the caller's continuation; the tests check it ran exactly the expected number of
     * times, in most cases once.
     */
    private val nextAction = { next++; Unit }

    /**
     * Robolectric never marks the window visible, so a started animation can stay pending. This
     * private Lottie method, read by reflection, tells a pending start apart from no animation at
     * all.
     */
    private fun playsWhenVisible(view: LottieAnimationView): Boolean =
        LottieDrawable::class.java.getDeclaredMethod("isAnimatingOrWillAnimateOnVisible")
            .apply { isAccessible = true }.invoke(view.drawable) as Boolean

    @After
    fun tearDown() {
        // Each test then starts with no splash wait, no resume registration and no cached
        // interstitial.
        SpaceInterstitialSplash.cancel()
        SpaceInterstitialResume.unregister()
        SpaceInterstitial.clearCache()
    }

    @Test
    fun preloadThenShowShowsTheAd() {
        val controller = TestSdk.startWithAds()
        SpaceInterstitial.clearCache()
        val events = Events()
        SpaceInterstitial.preload("inter_home", callback = events)
        TestSdk.idleUntil { SpaceInterstitial.isLoaded("inter_home") }
        // isReady also honors the intervals; this space passes them, while the inter_interval case
        // later shows an ad that is loaded but not ready.
        assertTrue(SpaceInterstitial.isReady("inter_home"))

        // showLoading = false skips the loading dialog, so the cached ad shows directly.
        SpaceInterstitial.show("inter_home", controller.get(), showLoading = false, callback = events, nextAction = nextAction)
        TestSdk.idleUntil { next > 0 }
        // The extra idle after nextAction lets any late callback be recorded too, so the list is
        // complete.
        TestSdk.idle(2000)

        assertEquals(listOf("loaded", "impression", "dismissed"), events.list)
        assertEquals(1, next)
        // The shown ad was taken out of the cache.
        assertFalse(SpaceInterstitial.isLoaded("inter_home"))
        controller.pause().stop().destroy()

        // the screen is gone during the loading dialog's delay: no crash, no ad, the caller goes on
        val rotated = TestSdk.resumedActivity()
        SpaceInterstitial.preload("inter_home")
        TestSdk.idleUntil { SpaceInterstitial.isLoaded("inter_home") }
        // This show uses the default loading dialog, and the activity is destroyed while that
        // dialog waits.
        SpaceInterstitial.show("inter_home", rotated.get(), callback = events, nextAction = nextAction)
        rotated.pause().stop().destroy()
        TestSdk.idle(2000)
        // next reaches 2 while impressions stay at 1, so the second ad was neither shown nor
        // dropped from the cache.
        assertEquals(2, next)
        assertEquals(1, FullScreenKit.impressions("inter_home"))
        assertTrue(SpaceInterstitial.isLoaded("inter_home")) // kept for a live screen
    }

    @Test
    fun showWithoutCacheLoadsBehindTheDefaultLoadingDialog() {
        val controller = TestSdk.startWithAds()
        SpaceInterstitial.clearCache()
        val events = Events()
        // With nothing cached, show loads the ad itself; the events start at impression, with no
        // loaded entry.
        SpaceInterstitial.show("inter_home", controller.get(), callback = events, nextAction = nextAction)

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The library's dialog layout holds the Lottie view under R.id.lottieLoading.
        val lottie = dialog.findViewById<LottieAnimationView>(R.id.lottieLoading)!!
        // the animation loads on Lottie's own thread; Robolectric never reports a window as visible,
        // so a started animation stays pending until then
        TestSdk.idleUntil { lottie.composition != null }
        assertTrue(lottie.isAnimating || playsWhenVisible(lottie))
        TestSdk.idleUntil { next > 0 }
        TestSdk.idle(2000)

        // The loading dialog is closed by the time nextAction has run.
        assertFalse(dialog.isShowing)
        assertEquals(listOf("impression", "dismissed"), events.list)
        assertEquals(1, next)
        controller.pause().stop().destroy()
    }

    @Test
    fun nextActionRunsOnceOnEveryPathThatShowsNoAd() {
        val controller = TestSdk.startWithAds()
        val activity = controller.get()
        SpaceInterstitial.clearCache()
        val events = Events()
        // Resets next, runs one show and idles long enough to catch a late second call; it returns
        // how many times nextAction ran.
        fun showAndCount(space: String, showLoading: Boolean = false): Int {
            next = 0
            SpaceInterstitial.show(space, activity, showLoading = showLoading, callback = events, nextAction = nextAction)
            TestSdk.idle(3000)
            return next
        }

        // every id fails: the loading dialog closes and the caller goes on
        assertEquals(1, showAndCount("inter_fail", showLoading = true))
        // The callback got one failure carrying code -9, and the loading dialog opened for the
        // load is closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("failed:-9"), events.list)
        // A space disabled in the config and a space that does not exist each still run nextAction
        // once.
        assertEquals(1, showAndCount("inter_off"))
        assertEquals(1, showAndCount("no_such_space"))
        // The type switch is restored in finally so the later shows in this test can load.
        AdSpaceSDK.setAdTypeEnabled(AdsType.INTERSTITIAL, false)
        try {
            assertEquals(1, showAndCount("inter_home"))
        } finally {
            AdSpaceSDK.setAdTypeEnabled(AdsType.INTERSTITIAL, true)
        }
        FullScreenKit.withSdkNotInitialized { assertEquals(1, showAndCount("inter_home")) }
        // None of these paths produced an impression.
        assertEquals(0, FullScreenKit.impressions("inter_home"))

        // a show on inter_home starts the global interval, which inter_interval (1 h) must wait for
        assertEquals(1, showAndCount("inter_home"))
        assertEquals(1, FullScreenKit.impressions("inter_home"))
        SpaceInterstitial.preload("inter_interval")
        TestSdk.idleUntil { SpaceInterstitial.isLoaded("inter_interval") }
        // The ad is cached but not ready: the interval started by the inter_home show blocks it.
        assertFalse(SpaceInterstitial.isReady("inter_interval"))
        // The blocked show runs nextAction, records no impression and keeps the ad cached.
        assertEquals(1, showAndCount("inter_interval"))
        assertEquals(0, FullScreenKit.impressions("inter_interval"))
        assertTrue(SpaceInterstitial.isLoaded("inter_interval"))

        // Clearing with a space name empties that space's cache.
        SpaceInterstitial.clearCache("inter_interval")
        assertFalse(SpaceInterstitial.isLoaded("inter_interval"))
        controller.pause().stop().destroy()
    }

    @Test
    fun splashLoadsAndShowsThenRunsNextAction() {
        val controller = TestSdk.startWithAds()
        SpaceInterstitialSplash.clearCache("inter_home")
        val events = Events()
        // The load finishes within timeoutMs, so the ad shows before the continuation runs.
        SpaceInterstitialSplash.show("inter_home", controller.get(), timeoutMs = 5000, showAdCallback = events, nextAction = nextAction)
        TestSdk.idleUntil { next > 0 }
        // Idling past the 5000 timeout shows the timeout does not run nextAction a second time.
        TestSdk.idle(6000)

        assertEquals(listOf("impression", "dismissed"), events.list)
        assertEquals(1, next)
        controller.pause().stop().destroy()
    }

    @Test
    fun splashRunsNextActionOnceOnFailureTimeoutIntervalAndWaitsForResume() {
        TestSdk.restart()
        // With checkCmpShown set, the restart runs no consent flow, so loads stay pending until
        // requestConsent.
        AdSpaceSDK.checkCmpShown = true // no automatic consent: the ads SDK does not start yet
        val controller = TestSdk.resumedActivity()
        val activity = controller.get()
        SpaceInterstitial.clearCache()

        // the timeouts come before the ads SDK is ready: a load that ends afterwards, loaded or
        // failed, neither shows an ad nor runs nextAction again
        SpaceInterstitialSplash.show("inter_home", activity, timeoutMs = 500, nextAction = nextAction)
        // The 500 timeout passes while the ads SDK is not ready, so nextAction runs once, from the
        // timeout.
        TestSdk.idle(600)
        assertEquals(1, next)
        SpaceInterstitialSplash.show("inter_fail", activity, timeoutMs = 500, nextAction = nextAction)
        TestSdk.idle(600)
        assertEquals(2, next)
        // Consent lets the pending inter_home load finish into the splash cache; the checks that
        // follow show it was neither shown late nor followed by another nextAction.
        AdSpaceSDK.requestConsent(activity)
        TestSdk.idleUntil { SpaceInterstitialSplash.isLoaded("inter_home") }
        TestSdk.idle(3000)
        assertEquals(2, next)
        assertEquals(0, FullScreenKit.impressions("inter_home"))
        // Clears what that late load cached, so the next splash starts empty.
        SpaceInterstitialSplash.clearCache("inter_home")
        assertFalse(SpaceInterstitialSplash.isLoaded("inter_home"))

        // a failed load goes on at once, long before the timeout
        next = 0
        SpaceInterstitialSplash.show("inter_fail", activity, timeoutMs = 10_000, nextAction = nextAction)
        // The failure triggers nextAction within 500; idling past the 10_000 timeout adds no
        // second call.
        TestSdk.idle(500)
        assertEquals(1, next)
        TestSdk.idle(11_000)
        assertEquals(1, next)

        // a paused screen waits; the ad shows once it is resumed
        next = 0
        SpaceInterstitialSplash.show("inter_home", activity, nextAction = nextAction)
        // Pausing right after show makes the splash wait instead of showing on a paused screen.
        controller.pause()
        TestSdk.idle(2000)
        assertEquals(0, FullScreenKit.impressions("inter_home"))
        controller.resume()
        TestSdk.idleUntil { next > 0 }
        assertEquals(1, FullScreenKit.impressions("inter_home"))

        // the global interval skips the show inside the splash: the splash still goes on once
        next = 0
        // The interval since the inter_home show just made has not passed, so the splash skips
        // showing yet still continues once.
        SpaceInterstitialSplash.show("inter_interval", activity, nextAction = nextAction)
        TestSdk.idle(3000)
        assertEquals(1, next)
        assertEquals(0, FullScreenKit.impressions("inter_interval"))

        // cancel stops the wait: the ad loads but neither shows nor runs nextAction
        next = 0
        SpaceInterstitialSplash.show("inter_home", activity, nextAction = nextAction)
        // Cancel right after show: the load still completes and is cached, but nothing shows it or
        // calls nextAction.
        SpaceInterstitialSplash.cancel()
        TestSdk.idle(16_000)
        assertTrue(SpaceInterstitialSplash.isLoaded("inter_home"))
        assertEquals(0, next)
        assertEquals(1, FullScreenKit.impressions("inter_home"))

        // the splash screen is closed while its ad waits: the wait ends and the caller goes on
        SpaceInterstitialSplash.show("inter_home", activity, nextAction = nextAction)
        // Destroying the screen ends the wait: nextAction runs once and the impression count stays
        // at 1.
        controller.pause().stop().destroy()
        TestSdk.idle(2000)
        assertEquals(1, next)
        assertEquals(1, FullScreenKit.impressions("inter_home"))
    }

    @Test
    fun resumeShowsWelcomeBackAndTheAdWhenTheAppReturns() {
        val controller = TestSdk.startWithAds()
        SpaceInterstitial.clearCache()
        val events = Events()
        // Loads the ad and, as the returns that follow show, displays it when the app comes back
        // to the foreground.
        SpaceInterstitialResume.registerAndLoad("inter_home", events)
        TestSdk.idleUntil { SpaceInterstitialResume.isLoaded("inter_home") }
        // The status string reports the loaded, ready and skip state together.
        assertEquals("Status: Loaded=true, Ready=true, Skip=false", SpaceInterstitialResume.getStatus())

        FullScreenKit.backgroundAndReturn(controller)
        // Waits until FullScreenKit reports the resume handling has ended before checking the
        // dialogs and impressions.
        TestSdk.idleUntil { !FullScreenKit.isHandlingResume }
        // The welcome-back dialog was shown exactly once, with its go-to-app button, alongside the
        // counted impression.
        val welcome = ShadowDialog.getShownDialogs().filterIsInstance<DialogWelcomeBackAds>().single()
        assertNotNull(welcome.findViewById(R.id.btnGotoApp))
        assertEquals(1, FullScreenKit.impressions("inter_home"))
        TestSdk.idle(1000)
        // The welcome dialog closes shortly after the ad is shown.
        assertFalse(welcome.isShowing)
        // the next resume ad is loaded for the next return, which shows again
        TestSdk.idleUntil { SpaceInterstitialResume.isLoaded("inter_home") }
        FullScreenKit.backgroundAndReturn(controller)
        TestSdk.idleUntil { !FullScreenKit.isHandlingResume }
        assertEquals(2, FullScreenKit.impressions("inter_home"))
        controller.pause().stop().destroy()
    }

    @Test
    fun resumeIsSkippedOnceStoppedByUnregisterAndIgnoresTheAdActivity() {
        val controller = TestSdk.startWithAds()
        SpaceInterstitial.clearCache()
        SpaceInterstitialResume.registerAndLoad("inter_home")
        TestSdk.idleUntil { SpaceInterstitialResume.isLoaded("inter_home") }
        // Returns whether one background-and-return from the given activity raised the impression
        // count, and asserts the resume handling has ended.
        fun returnShows(from: ActivityController<out Activity> = controller): Boolean {
            val before = FullScreenKit.impressions("inter_home")
            FullScreenKit.backgroundAndReturn(from)
            TestSdk.idle(3000)
            assertFalse(FullScreenKit.isHandlingResume)
            return FullScreenKit.impressions("inter_home") > before
        }

        // The skip covers one return only: the next return shows again.
        SpaceInterstitialResume.skipNextShow()
        assertFalse(returnShows())
        assertTrue(returnShows())
        // Waits for the reload so the unregister check tests a registered space with a cached ad,
        // not just an empty cache.
        TestSdk.idleUntil { SpaceInterstitialResume.isLoaded("inter_home") }
        SpaceInterstitialResume.unregister()
        // After unregister, loaded and ready read as dashes, and a return shows neither an ad nor
        // the welcome dialog.
        assertEquals("Status: Loaded=---, Ready=---, Skip=false", SpaceInterstitialResume.getStatus())
        assertFalse(returnShows())
        assertTrue(ShadowDialog.getShownDialogs().none { it is DialogWelcomeBackAds && it.isShowing })

        // back from the ads SDK's own activity: nothing is shown
        SpaceInterstitialResume.registerAndLoad("inter_home")
        controller.pause().stop()
        // The ads SDK's activity is resumed over the stopped host; returning through it shows
        // nothing.
        val adActivity = Robolectric.buildActivity(AdActivity::class.java).setup()
        assertFalse(returnShows(from = adActivity))
        adActivity.pause().stop().destroy()
        controller.destroy()
    }
}
