/*
 * Tests the per-type ad switches, the premium flag and event delivery. It reads the AdSpaceSDK
 * switches back through isAdTypeEnabled for every AdsType, and checks the ad callback as a
 * listener that receives what the SDK bus emits. A standalone EventBus is tested for listener
 * de-duplication, isolation from a throwing listener, and a history capped at 100 events. Switch
 * state is global to the SDK, so the switch test resets every type and the premium flag in
 * finally.
 */
package com.admob.adspace.core

import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.TestSdk
import com.admob.adspace.config.AdsType
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.AdEventListener
import com.admob.adspace.core.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwitchesAndEventsTest {

    /**
     * Keeps every event it receives, in arrival order.
     */
    private class Recorder : AdEventListener {
        val events = mutableListOf<AdEvent>()
        override fun onAdEvent(event: AdEvent) {
            events += event
        }
    }

    /**
     * Lists the AdsType values the SDK currently allows, in declaration order, so they compare
     * directly with AdsType.entries.
     */
    private fun enabledTypes() = AdsType.entries.filter { AdSpaceSDK.isAdTypeEnabled(it) }

    @Test
    fun switchesTurnAdTypesOffAndPremiumOverridesThem() {
        TestSdk.restart()
        try {
            assertEquals(AdsType.entries, enabledTypes())
            assertTrue(AdSpaceSDK.isGlobalEnabled())
            AdSpaceSDK.setAdTypeEnabled(AdsType.BANNER, false)
            assertEquals(AdsType.entries - AdsType.BANNER, enabledTypes())
            // The facade gives the same answer for the switch.
            assertFalse(AdSpaceSdkFacade.isAdTypeEnabled(AdsType.BANNER))
            AdSpaceSDK.setPremiumUser(true)
            // Premium turns every type off but leaves the per-type switches as set, which is why
            // BANNER must still be re-enabled after premium is cleared.
            assertEquals(emptyList<AdsType>(), enabledTypes())
            AdSpaceSDK.setPremiumUser(false)
            AdSpaceSDK.setAdTypeEnabled(AdsType.BANNER, true)
            assertEquals(AdsType.entries, enabledTypes())
            // Called without an argument, this turns all types off.
            AdSpaceSDK.setAdTypeDisabled()
            assertEquals(emptyList<AdsType>(), enabledTypes())
        } finally {
            AdsType.entries.forEach { AdSpaceSDK.setAdTypeEnabled(it, true) }
            AdSpaceSDK.setPremiumUser(false)
        }
    }

    @Test
    fun adCallbackReceivesTheSdkEvents() {
        TestSdk.restart()
        val callback = Recorder()
        AdSpaceSDK.setAdCallback(callback)
        val controller = TestSdk.resumedActivity()
        TestSdk.idleUntil { AdSpaceSDK.isAdMobReady() }
        // Exactly one adapter initialization event reached the callback during startup.
        assertEquals(1, callback.events.count { it is AdEvent.AdapterInitializationComplete })
        val loaded = AdEvent.Loaded("banner_home", "ca-app-pub-1000/7001")
        AdSpaceSDK.getEventBus().emit(loaded)
        assertEquals(loaded, callback.events.last())
        // a new callback replaces the old one, and null clears it
        val next = Recorder()
        AdSpaceSDK.setAdCallback(next)
        AdSpaceSDK.getEventBus().emit(loaded)
        AdSpaceSDK.setAdCallback(null)
        AdSpaceSDK.getEventBus().emit(loaded)
        // The first recorder has only the emit made while it was set, and the second has only the
        // emit made before the callback was cleared.
        assertEquals(listOf(loaded), callback.events.filter { it == loaded })
        assertEquals(listOf(loaded), next.events)
        controller.pause().stop().destroy()
    }

    @Test
    fun eventBusDeliversOnceKeepsHistoryAndSurvivesAThrowingListener() {
        val bus = EventBus()
        val first = Recorder()
        val last = Recorder()
        val seenHistory = mutableListOf<Int>()
        bus.subscribe(first)
        // Subscribing the same listener twice registers it once, so three listeners remain.
        bus.subscribe(first)
        bus.subscribe(object : AdEventListener {
            override fun onAdEvent(event: AdEvent) {
                seenHistory += bus.getHistory().size
                // The exception does not stop delivery: the listener subscribed after it still
                // gets each event.
                throw IllegalStateException("host bug")
            }
        })
        bus.subscribe(last)
        assertEquals(3, bus.getListenerCount())

        bus.emit(AdEvent.Impression("s", "id"))
        assertEquals(1, first.events.size)
        assertEquals(1, last.events.size)
        assertEquals(listOf(1), seenHistory) // history is written before listeners run

        bus.unsubscribe(first)
        // The 120 clicks plus the impression make 121 events. History keeps the newest 100, so the
        // impression and id-0 to id-19 are dropped and id-20 is oldest.
        repeat(120) { bus.emit(AdEvent.Clicked("s", "id-$it")) }
        assertEquals(1, first.events.size)
        assertEquals(121, last.events.size)
        val history = bus.getHistory()
        assertEquals(100, history.size)
        // The expected event copies the stored timestamp because equality includes it.
        assertEquals(AdEvent.Clicked("s", "id-20", history.first().timestamp), history.first())
        bus.clearHistory()
        assertTrue(bus.getHistory().isEmpty())
    }
}
