/*
 * Tests the app-open flow: OpenLoader loads, caches and shows one ad per space, SpaceOpenSplash
 * waits for an ad up to a timeout before running a next action, and SpaceOpenResume shows the ad
 * with a welcome-back dialog when the app returns from the background. Events records callbacks as
 * strings so each test can assert their exact order, and the looper is idled between steps so
 * posted loads and shows finish. The loader, splash and resume objects keep state across tests,
 * which tearDown clears.
 */
package com.admob.adspace.open

import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.FullScreenKit
import com.admob.adspace.TestSdk
import com.admob.adspace.banner.AdRevenue
import com.admob.adspace.config.AdsType
import com.admob.adspace.ui.dialogs.DialogWelcomeBackAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Date

// open_single has one working id: OpenLoader requests only a space's first id (no waterfall)
@RunWith(RobolectricTestRunner::class)
class OpenAdTest {

    /**
     * Only loaded, failed with its code, impression and dismissed are recorded; clicks, paid and
     * leaving the app are ignored.
     */
    private class Events : OpenCallback {
        val list = mutableListOf<String>()
        override fun onLoaded(space: String) { list += "loaded" }
        override fun onFailed(space: String, error: OpenError) { list += "failed:${error.code}" }
        override fun onImpression(space: String) { list += "impression" }
        override fun onClicked(space: String) {}
        override fun onPaid(space: String, revenue: AdRevenue) {}
        override fun onDismissed(space: String) { list += "dismissed" }
        override fun onAdLeftApplication(space: String) {}
    }

    private var next = 0
    /**
     * Each call bumps next, so a test can count how many times a splash ran its next action.
     */
    private val nextAction = { next++; Unit }

    /**
     * Stops a pending splash wait, removes the resume listener and empties the cache, so no test
     * inherits another test's ad or timer.
     */
    @After
    fun tearDown() {
        SpaceOpenSplash.cancel()
        SpaceOpenResume.unregister()
        OpenLoader.clearAllCache()
    }

    /** Moves the recorded load time of [space]'s ad [ageMs] into the past. */
    @Suppress("UNCHECKED_CAST")
    private fun ageLoadedAd(space: String, ageMs: Long) {
        // Reads the loader's private loadTimeCache by reflection and backdates the space's entry
        // to now minus ageMs.
        val times = OpenLoader::class.java.getDeclaredField("loadTimeCache").apply { isAccessible = true }
            .get(OpenLoader) as MutableMap<String, Long>
        times[space] = Date().time - ageMs
    }

    @Test
    fun loadThenShowShowsTheAppOpenAd() {
        val controller = TestSdk.startWithAds()
        OpenLoader.clearAllCache()
        val events = Events()
        val second = Events() // asks while the first load runs
        OpenLoader.load("open_single", events)
        // The second load joins the one already running and is told loaded as well; idling 100 ms
        // more lets its callback arrive.
        OpenLoader.load("open_single", second)
        TestSdk.idleUntil { OpenLoader.isLoaded("open_single") }
        TestSdk.idle(100)
        assertEquals(listOf("loaded"), second.list)
        assertTrue(OpenLoader.isReady("open_single"))

        OpenLoader.show("open_single", controller.get(), events)
        TestSdk.idle(1000)
        assertEquals(listOf("loaded", "impression", "dismissed"), events.list)
        // Showing consumes the ad, so the space is no longer loaded afterwards.
        assertFalse(OpenLoader.isLoaded("open_single"))
        controller.pause().stop().destroy()
    }

    @Test
    fun loadedAdExpiresAfterFourHoursAndFailuresAreReported() {
        val controller = TestSdk.startWithAds()
        val activity = controller.get()
        OpenLoader.clearAllCache()
        OpenLoader.load("open_single")
        TestSdk.idleUntil { OpenLoader.isLoaded("open_single") }
        // 4 h is 14,400,000 ms; backdating by a minute less keeps the ad ready, a minute more
        // makes it count as expired.
        val hours4 = 4 * 3_600_000L
        ageLoadedAd("open_single", hours4 - 60_000)
        assertTrue(OpenLoader.isReady("open_single"))
        ageLoadedAd("open_single", hours4 + 60_000)
        assertFalse(OpenLoader.isLoaded("open_single"))
        assertFalse(OpenLoader.isReady("open_single"))
        // an expired ad is dropped, not shown
        val events = Events()
        OpenLoader.show("open_single", activity, events)
        TestSdk.idle(1000)
        assertEquals(listOf("dismissed"), events.list)
        assertEquals(0, FullScreenKit.impressions("open_single"))

        // a show that fails on a finishing activity
        events.list.clear()
        OpenLoader.load("open_single")
        TestSdk.idleUntil { OpenLoader.isLoaded("open_single") }
        // Finishing the activity before show makes the show fail with code -7, still followed by
        // dismissed.
        activity.finish()
        OpenLoader.show("open_single", activity, events)
        TestSdk.idle(1000)
        assertEquals(listOf("failed:-7", "dismissed"), events.list)

        events.list.clear()
        // Four loads that cannot run and one show of an unknown space; each load fails with its
        // own code, in call order, and the show only reports dismissed.
        OpenLoader.load("no_such_space", events)
        OpenLoader.load("open_off", events)
        // The ad type is switched back on in finally so a thrown load cannot leave it off for
        // later steps or tests.
        AdSpaceSDK.setAdTypeEnabled(AdsType.OPEN_APP, false)
        try {
            OpenLoader.load("open_single", events)
        } finally {
            AdSpaceSDK.setAdTypeEnabled(AdsType.OPEN_APP, true)
        }
        FullScreenKit.withSdkNotInitialized { OpenLoader.load("open_single", events) }
        OpenLoader.show("no_such_space", activity, events)
        TestSdk.idle(1000)
        assertEquals(listOf("failed:-4", "failed:-5", "failed:-3", "failed:-1", "dismissed"), events.list)
        // open_home's first id fails: both callers of the running load hear it
        events.list.clear()
        OpenLoader.load("open_home", events)
        OpenLoader.load("open_home", events)
        TestSdk.idle(1000)
        assertEquals(listOf("failed:1", "failed:1"), events.list)

        // clearCache drops the loaded ad of one space.
        OpenLoader.load("open_single")
        TestSdk.idleUntil { OpenLoader.isLoaded("open_single") }
        OpenLoader.clearCache("open_single")
        assertFalse(OpenLoader.isLoaded("open_single"))
        controller.pause().stop().destroy()
    }

    @Test
    fun splashShowsTheLoadedAdThenRunsNextAction() {
        val controller = TestSdk.startWithAds()
        OpenLoader.clearAllCache()
        val events = Events()
        // After next runs, idling 6000 ms more passes the 5000 ms timeout, proving the timeout
        // does not run next a second time.
        SpaceOpenSplash.show("open_single", controller.get(), timeoutMs = 5000, callback = events, nextAction = nextAction)
        TestSdk.idleUntil { next > 0 }
        TestSdk.idle(6000)

        assertEquals(listOf("loaded", "impression", "dismissed"), events.list)
        assertEquals(1, next)
        assertFalse(SpaceOpenSplash.isLoaded("open_single"))
        controller.pause().stop().destroy()
    }

    @Test
    fun splashRunsNextActionAtTheTimeoutAndCancelStopsTheWait() {
        TestSdk.restart()
        AdSpaceSDK.checkCmpShown = true // no automatic consent: the ads SDK does not start yet
        val controller = TestSdk.resumedActivity()
        val activity = controller.get()
        OpenLoader.clearAllCache()

        // No ad can load, so next runs only at the 2000 ms timeout: not at 1500 ms, once by 2100
        // ms, and not again later.
        SpaceOpenSplash.show("open_single", activity, timeoutMs = 2000, nextAction = nextAction)
        TestSdk.idle(1500)
        assertEquals(0, next)
        TestSdk.idle(600)
        assertEquals(1, next)
        TestSdk.idle(6000)
        assertEquals(1, next)

        AdSpaceSDK.requestConsent(activity)
        TestSdk.idleUntil { AdSpaceSDK.isAdMobReady() }
        SpaceOpenSplash.show("open_single", activity, timeoutMs = 3000, nextAction = nextAction)
        // Cancel right after show stops the wait: next stays 1 past the 3000 ms timeout, while the
        // load still completes and leaves the ad cached but never shown.
        SpaceOpenSplash.cancel()
        TestSdk.idle(4000)
        assertEquals(1, next)
        assertTrue(SpaceOpenSplash.isLoaded("open_single"))
        assertEquals(0, FullScreenKit.impressions("open_single"))

        // An unknown space runs next within 100 ms instead of waiting for a timeout.
        SpaceOpenSplash.show("no_such_space", activity, nextAction = nextAction)
        TestSdk.idle(100)
        assertEquals(2, next)
        controller.pause().stop().destroy()
    }

    @Test
    fun resumeShowsWelcomeBackAndTheAppOpenAdWhenTheAppReturns() {
        val controller = TestSdk.startWithAds()
        OpenLoader.clearAllCache()
        SpaceOpenResume.registerAndLoad("open_single")
        TestSdk.idleUntil { SpaceOpenResume.isLoaded("open_single") }
        // True when one background-and-return added an impression; it also checks that resume
        // handling has ended within 2000 ms.
        fun returnShows(): Boolean {
            val before = FullScreenKit.impressions("open_single")
            FullScreenKit.backgroundAndReturn(controller)
            TestSdk.idle(2000)
            assertFalse(FullScreenKit.isHandlingResume)
            return FullScreenKit.impressions("open_single") > before
        }

        assertTrue(returnShows())
        // one welcome-back dialog was shown, and closed after the ad
        assertFalse(ShadowDialog.getShownDialogs().filterIsInstance<DialogWelcomeBackAds>().single().isShowing)
        // the next ad is loaded for the next return, which is skipped once, then shows
        assertTrue(SpaceOpenResume.isReady("open_single"))
        SpaceOpenResume.skipNextShow()
        // The skip suppresses only this return; the following one shows again, and after
        // unregister a return shows nothing.
        assertFalse(returnShows())
        assertTrue(returnShows())
        SpaceOpenResume.unregister()
        assertFalse(returnShows())
        controller.pause().stop().destroy()
    }
}
