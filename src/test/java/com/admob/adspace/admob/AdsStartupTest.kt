/*
 * Tests AdMobReadinessGate and the single start of the ads SDK. countStarts swaps
 * MobileAdsFacade.delegate for a wrapper that counts initialize calls and can throw on the first
 * one; every other call goes to the real delegate. The test checks that work queued before consent
 * runs once the SDK is ready, and runs at once after that. Queued work times out and leaves no bus
 * listener when there is no consent. A throwing start is reported as an event and retried on the
 * next consent. A coroutine waiting on AdMobManagerImpl resumes when initialize completes.
 */
package com.admob.adspace.admob

import android.content.Context
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.TestSdk
import com.admob.adspace.core.AdMobReadinessGate
import com.admob.adspace.core.event.AdEvent
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.admob.adspace.core.event.EventBus
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdsStartupTest {

    /**
     * JUnit makes a new test instance per test, so the count starts at 0 each time.
     */
    private var starts = 0

    /** Counts the starts handed to the ads SDK; [failFirst] makes the first one throw. */
    private fun countStarts(failFirst: Boolean = false) {
        val real = MobileAdsFacade.delegate
        // Delegation by real forwards every member that is not overridden here.
        MobileAdsFacade.delegate = object : MobileAdsFacade.Delegate by real {
            override fun initialize(context: Context, config: InitializationConfig, onComplete: (InitializationStatus) -> Unit) {
                starts++
                if (failFirst && starts == 1) throw IllegalStateException("no network")
                real.initialize(context, config, onComplete)
            }
        }
    }

    private fun history() = AdSpaceSDK.getEventBus().getHistory()

    /**
     * Puts the real facade back so a counting or failing wrapper doesn't reach later tests.
     */
    @After
    fun resetFacade() = MobileAdsFacade.reset()

    @Test
    fun adsStartOnceAfterConsentAndDeferredWorkRuns() {
        countStarts()
        TestSdk.restart()
        var ready = 0
        var timedOut = 0
        // Nothing runs yet, because readiness needs the consent flow that starts with the first
        // resumed activity.
        AdMobReadinessGate.runWhenReady("test", 60_000, { ready++ }, { timedOut++ })
        assertFalse(AdSpaceSDK.isAdMobReady())
        assertEquals(0, ready)

        val controller = TestSdk.resumedActivity()
        TestSdk.idleUntil { AdSpaceSDK.isAdMobReady() }
        assertEquals(1, ready)
        // single() also checks that exactly one completion event was published.
        val complete = history().filterIsInstance<AdEvent.AdapterInitializationComplete>().single()
        assertTrue(complete.adapterStatusMap.isNotEmpty())

        // a second consent flow does not start the ads SDK again
        AdSpaceSDK.requestConsent(controller.get())
        repeat(3) { TestSdk.idle(50); Thread.sleep(50) } // the start would run on Dispatchers.IO
        assertEquals(1, starts)
        assertEquals(1, history().count { it is AdEvent.AdapterInitializationComplete })
        // once ready, deferred work runs at once
        AdMobReadinessGate.runWhenReady("test", 60_000, { ready++ }, { timedOut++ })
        assertEquals(2, ready)
        assertEquals(0, timedOut)
        controller.pause().stop().destroy()
    }

    @Test
    fun deferredWorkTimesOutWithoutConsent() {
        TestSdk.restart()
        var ready = 0
        var timedOut = 0
        // With a 200 ms timeout, idling 150 ms isn't enough; another 100 ms brings the total to
        // 250 ms, and the timeout fires once.
        AdMobReadinessGate.runWhenReady("test", 200, { ready++ }, { timedOut++ })
        TestSdk.idle(150)
        assertEquals(0, timedOut)
        TestSdk.idle(100)
        assertEquals(1, timedOut)
        // After the timeout no listener is left on the event bus.
        assertEquals(0, AdSpaceSDK.getEventBus().getListenerCount())

        // readiness after the timeout does not run the work as well
        val controller = TestSdk.resumedActivity()
        TestSdk.idleUntil { AdSpaceSDK.isAdMobReady() }
        assertEquals(0, ready)
        controller.pause().stop().destroy()
    }

    @Test
    fun aStartThatThrowsIsReportedAndRetriedOnTheNextConsent() {
        countStarts(failFirst = true)
        TestSdk.restart()
        val controller = TestSdk.resumedActivity()
        // Waits on the event history, because the failure leaves isAdMobReady false.
        TestSdk.idleUntil { history().any { it is AdEvent.AdapterInitializationFailed } }
        assertFalse(AdSpaceSDK.isAdMobReady())
        val failed = history().filterIsInstance<AdEvent.AdapterInitializationFailed>().single()
        assertTrue(failed.reason.contains("no network"))

        // A second consent runs the start again; this time the wrapper forwards it, so starts
        // reaches 2.
        AdSpaceSDK.requestConsent(controller.get())
        TestSdk.idleUntil { AdSpaceSDK.isAdMobReady() }
        assertEquals(2, starts)
        controller.pause().stop().destroy()
    }

    @Test
    fun aWaiterFromBeforeTheStartIsToldWhenItCompletes() {
        // A separate manager with its own EventBus, independent of the SDK singleton.
        val manager = AdMobManagerImpl(EventBus())
        var waited = false
        // Unconfined with UNDISPATCHED runs the coroutine in place until awaitInitialization
        // suspends, so the waiter exists before initialize starts.
        GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { manager.awaitInitialization(); waited = true }
        GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            manager.initialize(RuntimeEnvironment.getApplication(), "ca-app-pub-1~1")
        }
        TestSdk.idleUntil { manager.isInitialized() }
        assertTrue(waited)
    }
}
