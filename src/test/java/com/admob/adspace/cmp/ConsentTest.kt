/*
 * Checks the consent flow under Robolectric. Each test restarts the SDK through TestSdk, registers
 * a completion callback that appends each reported result to results, drives activity lifecycles,
 * and idles the looper until the ads SDK reports ready. It then asserts the consent status, the
 * loading dialog and which flows ran. The callback is global SDK state, so clearCallback resets it
 * after every test. The tests rely on two rules: the first resumed activity starts the automatic
 * flow only when the config allows it, and a pending flow makes a second request a no-op.
 */
package com.admob.adspace.cmp

import androidx.activity.ComponentActivity
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.AdSpaceSDKConfig
import com.admob.adspace.TestSdk
import com.admob.adspace.config.withRemoteTemplate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    /**
     * Holds each Boolean the completion callback delivers, in order. Comparing it against whole
     * lists such as listOf(false, true) proves both how many flows finished and how each ended.
     */
    private val results = mutableListOf<Boolean>()

    /**
     * Includes dialogs that were already dismissed, so a test can check both that exactly one
     * loading dialog was created and that it has since closed.
     */
    private fun loadingDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<ConsentLoadingDialog>()

    @After
    fun clearCallback() {
        // The callback lives on the SDK singleton, not on this test instance, so it must be
        // cleared or it keeps appending to a discarded list.
        AdSpaceSDK.setConsentFlowCompletedCallback(null)
    }

    @Test
    fun firstActivityRunsTheAutomaticFlowAndAdsStart() {
        TestSdk.restart()
        AdSpaceSDK.setConsentFlowCompletedCallback { results += it }
        val controller = TestSdk.resumedActivity()
        // The flow runs asynchronously behind the loading dialog, so the test waits for readiness
        // rather than for a fixed time.
        TestSdk.idleUntil { AdSpaceSDK.isAdMobReady() }

        val cmp = AdSpaceSDK.getCMPManager()
        assertEquals(listOf(true), results)
        assertTrue(AdSpaceSDK.cmpShown)
        assertEquals(ConsentStatus.OBTAINED, cmp.getConsentStatus())
        assertTrue(cmp.canRequestAds() && cmp.canShowAds())
        // single() also proves the automatic flow created exactly one loading dialog, and that
        // dialog must be closed once the flow has completed.
        assertFalse(loadingDialogs().single().isShowing)
        // debug forces the EEA: the privacy options form is offered and reports its dismissal
        assertTrue(cmp.isPrivacyOptionsRequired())
        var dismissed = 0
        // The lambda counts dismissals; idling afterwards lets the form's callback run on the
        // looper.
        cmp.showPrivacyOptionsForm(controller.get()) { dismissed++ }
        TestSdk.idle(10)
        assertEquals(1, dismissed)
        // only the first activity starts the flow
        val second = TestSdk.resumedActivity()
        // After idling, results still has one entry and no second loading dialog exists, which
        // shows the second activity did not start the flow again.
        TestSdk.idle(100)
        assertEquals(1, results.size)
        assertEquals(1, loadingDialogs().size)
        second.pause().stop().destroy()
        controller.pause().stop().destroy()
    }

    @Test
    fun manualRequestWhenAutoCmpIsOffShowsTheLoadingDialogAndSkipsADuplicate() {
        // The template turns the automatic consent flow off, so resuming an activity alone must
        // leave consent UNKNOWN and the ads SDK stopped.
        withRemoteTemplate(mapOf("ads_global_cmp_auto" to "false")) {
            AdSpaceSDK.setConsentFlowCompletedCallback { results += it }
            val controller = TestSdk.resumedActivity()
            TestSdk.idle(100)
            val cmp = AdSpaceSDK.getCMPManager()
            assertTrue(loadingDialogs().isEmpty())
            assertFalse(cmp.canRequestAds() || AdSpaceSDK.isAdMobReady())
            assertEquals(ConsentStatus.UNKNOWN, cmp.getConsentStatus())

            // The loading dialog is shown at once, before any idling, and is the latest dialog.
            AdSpaceSDK.requestConsent(controller.get())
            val dialog = loadingDialogs().single()
            assertSame(dialog, ShadowDialog.getLatestDialog())
            assertTrue(dialog.isShowing)
            // This second request comes while the first is pending; the later checks on the dialog
            // count and on results show it added neither.
            AdSpaceSDK.requestConsent(controller.get()) // still pending: skipped
            TestSdk.idleUntil { AdSpaceSDK.isAdMobReady() }
            assertFalse(dialog.isShowing)
            assertEquals(listOf(true), results)
            assertEquals(1, loadingDialogs().size)
            // On the manual path cmpShown stays false, unlike after the automatic flow in the
            // first test.
            assertFalse(AdSpaceSDK.cmpShown)
            assertEquals(ConsentStatus.OBTAINED, cmp.getConsentStatus())
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun failedUpdateOnAFinishingActivityEndsTheFlowWithoutAds() {
        TestSdk.restart()
        AdSpaceSDK.setConsentFlowCompletedCallback { results += it }
        // The activity is finished before the request, so the update fails; the flow reports
        // false, closes its dialog and leaves the status UNKNOWN.
        val finishing = Robolectric.buildActivity(ComponentActivity::class.java).create()
        finishing.get().finish()
        AdSpaceSDK.requestConsent(finishing.get())
        TestSdk.idle(100)
        val cmp = AdSpaceSDK.getCMPManager()
        assertEquals(listOf(false), results)
        assertFalse(loadingDialogs().single().isShowing)
        assertEquals(ConsentStatus.UNKNOWN, cmp.getConsentStatus())
        assertFalse(cmp.canRequestAds() || AdSpaceSDK.isAdMobReady())
        finishing.destroy()

        // the flow is no longer pending: the next activity's automatic flow runs
        val controller = TestSdk.resumedActivity()
        // results now reads false then true: the failed flow released the pending state, so this
        // activity's automatic flow ran and succeeded.
        TestSdk.idleUntil { AdSpaceSDK.isAdMobReady() }
        assertEquals(listOf(false, true), results)
        controller.pause().stop().destroy()
    }

    @Test
    fun outsideTheEeaNoFormIsNeeded() {
        // With debug off the EEA is not forced, so consent is obtained without a form and privacy
        // options are not required.
        TestSdk.restart(AdSpaceSDKConfig(debug = false))
        AdSpaceSDK.setConsentFlowCompletedCallback { results += it }
        val controller = TestSdk.resumedActivity()
        TestSdk.idleUntil { AdSpaceSDK.isAdMobReady() }
        val cmp = AdSpaceSDK.getCMPManager()
        assertEquals(listOf(true), results)
        assertEquals(ConsentStatus.OBTAINED, cmp.getConsentStatus())
        assertFalse(cmp.isPrivacyOptionsRequired())
        var dismissed = 0
        cmp.showPrivacyOptionsForm(controller.get()) { dismissed++ } // form error: still reported
        TestSdk.idle(10)
        assertEquals(1, dismissed)
        controller.pause().stop().destroy()
    }
}
