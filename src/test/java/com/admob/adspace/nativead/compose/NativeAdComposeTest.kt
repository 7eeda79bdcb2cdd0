/*
 * Drives the Compose native-ad state under Robolectric: a composable remembers a NativeAdState for
 * a space, the main looper is idled until ad events arrive, then the window's view tree is
 * searched for the NativeAdView that NativeAdMedium built. The second test composes states for
 * spaces that cannot yield an ad and checks the error code each one ends with, changing and
 * restoring shared SDK state (premium flag, config manager) along the way.
 */
package com.admob.adspace.nativead.compose

import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.TestSdk
import com.admob.adspace.nativead.SpaceNativeAd
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaContent
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdComposeTest {

    /**
     * Depth-first search that returns the first NativeAdView met, checking a view before its
     * children, or null when the tree has none.
     */
    private fun findNativeAdView(view: View): NativeAdView? = when (view) {
        is NativeAdView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findNativeAdView(view.getChildAt(it)) }
        else -> null
    }

    /** Compose's main-thread dispatcher outlives the test: let its pending frames run before the looper resets. */
    @After
    fun drainCompose() = TestSdk.idle(500)

    @Test
    fun composedNativeAdLoadsAndRegistersItsAssetViews() {
        val controller = TestSdk.startWithAds()
        // The cache is emptied first because the first recorded state is asserted below to still
        // be loading.
        SpaceNativeAd.clearCache()
        val activity = controller.get()
        // Every composition appends the state it read, so the first and last entries show the
        // state before and after the load.
        val states = mutableListOf<NativeAdState>()
        val events = mutableListOf<String>()
        val recorder = object : NativeAdEventCallback {
            override fun onAdImpression() { events += "impression" }
            override fun onAdClicked() { events += "clicked" }
            override fun onAdPaid(value: AdValue) { events += "paid ${value.valueMicros}" }
        }

        activity.setContent {
            val state = SpaceNativeAd.rememberNativeAdState("native_home")
            states += state
            // The recorder is attached only once an ad is present; a recomposition with the same
            // ad sets it again.
            state.nativeAd?.let { ad ->
                ad.adEventCallback = recorder
                NativeAdMedium(ad)
            }
        }
        // Impression and paid are the two events expected before any click; waiting for both keeps
        // the asserted order impression, paid, clicked.
        TestSdk.idleUntil { events.size >= 2 }
        val adView = findNativeAdView(activity.window.decorView)!!
        adView.callToActionView!!.performClick()

        assertTrue(states.first().isLoading)
        assertEquals(false, states.last().isLoading)
        assertNotNull(states.last().nativeAd)
        assertEquals(listOf("impression", "paid 1000", "clicked"), events)
        for (asset in listOf(adView.headlineView, adView.bodyView, adView.advertiserView, adView.iconView,
            adView.priceView, adView.storeView, adView.starRatingView, adView.mediaView)) {
            // Each asset must be in the window and have adView among its ancestors, found by
            // walking parent links until one is null.
            assertTrue(asset!!.isAttachedToWindow && generateSequence(asset.parent) { it.parent }.any { it === adView })
        }

        // a video ad gets its media view too
        activity.setContent { NativeAdMedium(NativeAd(mediaContent = MediaContent(hasVideoContent = true))) }
        TestSdk.idle(500)
        assertNotNull(findNativeAdView(activity.window.decorView)!!.mediaView)
        controller.pause().stop().destroy()
    }

    @Test
    fun stateReportsWhyNoAdCame() {
        val controller = TestSdk.startWithAds()
        val activity = controller.get()
        val states = mutableMapOf<String, NativeAdState>()
        activity.setContent {
            // Both spaces are composed in one pass; the wait below ends once neither state is
            // loading.
            for (space in listOf("missing", "native_off")) states[space] = SpaceNativeAd.rememberNativeAdState(space)
        }
        TestSdk.idleUntil { states.values.none { it.isLoading } }
        AdSpaceSDK.setPremiumUser(true)
        activity.setContent { states["premium"] = SpaceNativeAd.rememberNativeAdState("native_home") }
        TestSdk.idleUntil { states["premium"]?.isLoading == false }
        AdSpaceSDK.setPremiumUser(false)
        // as before AdSpaceSDK.initialize
        val field = TestSdk.sdkField("configManager")
        val configManager = field.get(null)
        field.set(null, null)
        activity.setContent { states["uninitialized"] = SpaceNativeAd.rememberNativeAdState("native_home") }
        TestSdk.idleUntil { states["uninitialized"]?.isLoading == false }
        field.set(null, configManager)

        assertEquals(
            mapOf("missing" to -4, "native_off" to -3, "premium" to -2, "uninitialized" to -1),
            states.mapValues { it.value.error?.code }
        )
        controller.pause().stop().destroy()
    }
}
