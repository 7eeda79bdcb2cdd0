/*
 * Robolectric tests of SDK startup in the host app. The first test checks that spaces from the
 * host's ad_config.json can be read right after initialize, and stay readable while the config
 * moves to FULLY_READY. It also checks that the resumed activity is tracked until it is destroyed
 * and that the ads library's AdActivity is excluded from resume ads. The second test clears the
 * private initialized flag to check that getters throw before initialize and that initialize
 * rejects an Activity. It then checks that one initialize adds one activity callback and one
 * process observer, and that a second call changes nothing.
 */
package com.admob.adspace

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.admob.adspace.config.AdsType
import com.admob.adspace.config.ConfigManager
import com.google.android.libraries.ads.mobile.sdk.common.AdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Test
    fun hostAppInitializesAndReadsSpaces() {
        // Starts the SDK again on this test's app, so state left by earlier tests doesn't carry
        // over.
        TestSdk.restart()
        val config = AdSpaceSDK.getConfigManager()
        assertEquals("interstitial", config.getSpaceConfig("inter_home")?.adsType)
        assertEquals(listOf("bad-id", "ca-app-pub-1000/2001"), config.getAdUnitIds("inter_home"))
        assertTrue(config.hasSpace("native_home"))
        // the remote fetch and merge run in the background (no Firebase here, so the local values
        // stay); the spaces stay readable all the while
        val end = System.currentTimeMillis() + 10_000
        // The loop idles no looper, so only work running off the main thread can move the state
        // on; each pass checks that every declared space is still present.
        while (config.getInitState() != ConfigManager.InitState.FULLY_READY) {
            assertEquals(TestSdk.hostSpaceCount(), config.getAllSpaceConfigs().size)
            check(System.currentTimeMillis() < end) { "config never became ready" }
        }
        // The ad unit ids are the same after the background fetch and merge as before them.
        assertEquals(listOf("bad-id", "ca-app-pub-1000/2001"), config.getAdUnitIds("inter_home"))

        val controller = TestSdk.resumedActivity()
        assertSame(controller.get(), AdSpaceSDK.getCurrentActivity())
        // The ads SDK starts only after the first resume's consent flow, so the test waits before
        // checking resume filtering.
        TestSdk.idleUntil { AdSpaceSDK.isAdMobReady() }
        // returning from the ads library's own activity shows no resume ad
        assertTrue(AdSpaceSDK.shouldIgnoreAdResume(Robolectric.buildActivity(AdActivity::class.java).get()))
        assertFalse(AdSpaceSDK.shouldIgnoreAdResume(controller.get()))
        // Destroying the only activity clears the current activity to null.
        controller.pause().stop().destroy()
        assertNull(AdSpaceSDK.getCurrentActivity())
    }

    @Test
    fun initializeNeedsAnApplicationRunsOnceAndGettersWaitForIt() {
        val app = TestSdk.restart()
        val initialized = TestSdk.sdkField("isInitialized")
        // Application's private callback list is read by reflection, so the test can count how
        // many callbacks initialize registers.
        val activityCallbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            .apply { isAccessible = true }.get(app) as List<*>
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The finally block's restart brings the flag and the SDK back for later tests, even if an
        // assertion fails.
        initialized.setBoolean(null, false)
        try {
            assertThrows(IllegalArgumentException::class.java) { AdSpaceSDK.getConfigManager() }
            assertThrows(IllegalArgumentException::class.java) { AdSpaceSDK.getEventBus() }
            assertThrows(IllegalArgumentException::class.java) { AdSpaceSDK.getCMPManager() }
            assertThrows(IllegalArgumentException::class.java) { AdSpaceSDK.isAdTypeEnabled(AdsType.BANNER) }
            // Unlike the getters above, isAdMobReady answers false instead of throwing.
            assertFalse(AdSpaceSDK.isAdMobReady())
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).get()
            // An Activity context is rejected, and the SDK stays uninitialized, as the next getter
            // call shows.
            assertThrows(IllegalArgumentException::class.java) { AdSpaceSDK.initialize(activity, AdSpaceSDKConfig(debug = true)) }
            assertThrows(IllegalArgumentException::class.java) { AdSpaceSDK.getConfigManager() }

            val callbacksBefore = activityCallbacks.size
            val observersBefore = process.observerCount
            AdSpaceSDK.initialize(app, AdSpaceSDKConfig(debug = true))
            val config = AdSpaceSDK.getConfigManager()
            assertEquals(callbacksBefore + 1, activityCallbacks.size)
            assertEquals(observersBefore + 1, process.observerCount)
            // a second call is ignored
            AdSpaceSDK.initialize(app, AdSpaceSDKConfig(debug = false))
            assertSame(config, AdSpaceSDK.getConfigManager())
            // isDebug is still true, so the second call's config, with debug false, was not
            // applied.
            assertTrue(AdSpaceSDK.isDebug)
            assertEquals(callbacksBefore + 1, activityCallbacks.size)
            assertEquals(observersBefore + 1, process.observerCount)
        } finally {
            TestSdk.restart()
        }
    }
}
