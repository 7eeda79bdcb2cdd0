/*
 * Tests SpaceNativeAd and NativeAdLoader against TestSdk's native spaces. Ads are preloaded into a
 * per-space cache, and display either takes a cached ad or waits for or starts a load. It then
 * binds the ad into a host NativeAdView through the library's R.id.ad_* ids and reports to a
 * NativeAdCallback, while the SDK bus gets matching events. Failures carry numeric codes and hide
 * the view. The cache is shared, so @Before empties it, and template builds a fresh NativeAdView
 * as the activity's content for each display.
 */
package com.admob.adspace.nativead

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.R
import com.admob.adspace.TestSdk
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.AdEventListener
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpaceNativeAdTest {

    /** Records a host's NativeAdCallback calls as short strings. */
    private class Recorder : NativeAdCallback {
        val calls = mutableListOf<String>()
        override fun onLoaded(nativeAdView: NativeAdView, nativeAd: NativeAd, space: String) { calls += "loaded" }
        override fun onFailed(space: String, error: NativeAdError) { calls += "failed ${error.code}" }
        override fun onImpression(space: String) { calls += "impression" }
        override fun onClicked(space: String) { calls += "clicked" }
        override fun onPaid(space: String, revenue: NativeAdRevenue) { calls += "paid ${revenue.valueMicros} ${revenue.currencyCode}" }
    }

    /**
     * Records preload outcomes as the space plus either the count cached or the error code.
     */
    private class Preloads : NativeAdPreloadCallback {
        val results = mutableListOf<String>()
        override fun onPreloadSuccess(space: String, count: Int) { results += "$space cached $count" }
        override fun onPreloadFailed(space: String, error: NativeAdError) { results += "$space failed ${error.code}" }
    }

    /** A host's template: a NativeAdView whose children carry the library's ad_* ids. */
    private fun template(activity: Activity): NativeAdView {
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(FrameLayout(activity).apply { id = R.id.ad_media })
        column.addView(ImageView(activity).apply { id = R.id.ad_app_icon })
        // Text views start GONE, so the checks can tell which ones bind made visible.
        for (textId in listOf(R.id.ad_headline, R.id.ad_body, R.id.ad_price, R.id.ad_store, R.id.ad_advertiser, R.id.ad_mark)) {
            column.addView(TextView(activity).apply { id = textId; visibility = View.GONE })
        }
        column.addView(Button(activity).apply { id = R.id.ad_call_to_action })
        column.addView(RatingBar(activity).apply { id = R.id.ad_stars })
        // The view is set as the activity's content, so it sits in a window before an ad is bound.
        return NativeAdView(activity).apply { addView(column); activity.setContentView(this) }
    }

    /**
     * Returns the view's text, or "hidden" when it is not VISIBLE, so one list checks both content
     * and visibility.
     */
    private fun NativeAdView.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "hidden" }

    @Before
    fun emptyCache() = SpaceNativeAd.clearCache()

    @Test
    fun hostDisplaysPreloadedAdInItsTemplate() {
        val controller = TestSdk.startWithAds()
        val bus = mutableListOf<String>()
        // Collects the simple class names of native_home events from the bus, to compare with the
        // host callback.
        AdSpaceSDK.setAdCallback(object : AdEventListener {
            override fun onAdEvent(event: AdEvent) {
                if (event.space == "native_home") bus += "${event::class.simpleName}"
            }
        })
        val preloads = Preloads()
        SpaceNativeAd.preload("native_home", callback = preloads)
        // Preload reports once, with the number of ads it cached.
        TestSdk.idleUntil { preloads.results.isNotEmpty() }
        assertEquals(listOf("native_home cached 1"), preloads.results)
        assertTrue(SpaceNativeAd.isReady("native_home"))

        val view = template(controller.get())
        val host = Recorder()
        SpaceNativeAd.display("native_home", view, host)
        // Loaded, impression and paid arrive before the click is simulated.
        TestSdk.idleUntil { host.calls.size >= 3 }
        // Clicking the bound call-to-action view produces the clicked callback.
        view.callToActionView!!.performClick()
        TestSdk.idle(100)

        assertEquals(listOf("loaded", "impression", "paid 1000 USD", "clicked"), host.calls)
        // The bus also has a Failed event before Loaded: the space's first ad unit fails before
        // the next one loads.
        assertEquals(listOf("Failed", "Loaded", "Impression", "Paid", "Clicked"), bus)
        // Display consumed the preloaded ad, leaving the cache empty.
        assertEquals(0, SpaceNativeAd.cacheCount("native_home"))
        assertEquals("Stand-in headline", view.text(R.id.ad_headline))
        assertEquals("Install", (view.callToActionView as Button).text.toString())
        assertEquals(4.5f, view.findViewById<RatingBar>(R.id.ad_stars).rating)
        // ad_mark is made visible but with empty text.
        assertEquals(listOf("Stand-in body text", "Free", "Google Play", "Stand-in advertiser", ""),
            listOf(R.id.ad_body, R.id.ad_price, R.id.ad_store, R.id.ad_advertiser, R.id.ad_mark).map { view.text(it) })
        // Bind puts a MediaView inside the host's ad_media frame and registers the host's views on
        // the NativeAdView.
        assertTrue(view.findViewById<FrameLayout>(R.id.ad_media).getChildAt(0) is MediaView)
        assertSame(view.findViewById<ImageView>(R.id.ad_app_icon), view.iconView)
        assertSame(view.findViewById<View>(R.id.ad_headline), view.headlineView)
        controller.pause().stop().destroy()
    }

    @Test
    fun bindHidesWhatTheAdLacks() {
        val controller = TestSdk.startWithAds()
        // The template starts GONE, so the check that follows shows bind makes the root visible.
        val view = template(controller.get()).apply { visibility = View.GONE }
        // An ad with no body, call to action, price, rating or icon.
        val ad = NativeAd(body = null, callToAction = null, price = null, starRating = null, icon = null)

        SpaceNativeAd.bind(ad, view)

        assertEquals(View.VISIBLE, view.visibility)
        // Missing text fields are hidden; the missing call to action, stars and icon are set GONE,
        // and no call-to-action view is registered.
        assertEquals(listOf("Stand-in headline", "hidden", "hidden", "Google Play", ""),
            listOf(R.id.ad_headline, R.id.ad_body, R.id.ad_price, R.id.ad_store, R.id.ad_mark).map { view.text(it) })
        for (id in listOf(R.id.ad_call_to_action, R.id.ad_stars, R.id.ad_app_icon)) {
            assertEquals(View.GONE, view.findViewById<View>(id).visibility)
        }
        assertNull(view.callToActionView)
        controller.pause().stop().destroy()
    }

    @Test
    fun preloadMultipleLoadsEachAdAndReportsOnce() {
        val controller = TestSdk.startWithAds()
        val preloads = Preloads()
        // The three loads report one combined success with their count.
        SpaceNativeAd.preloadMultiple("native_home", 3, callback = preloads)
        TestSdk.idleUntil { preloads.results.isNotEmpty() }
        TestSdk.idle(200)
        assertEquals(listOf("native_home cached 3"), preloads.results)
        assertEquals(3, SpaceNativeAd.cacheCount("native_home"))

        // the cache holds five a space: the sixth ad is turned away
        SpaceNativeAd.preloadMultiple("native_home", 3, callback = preloads)
        // With 3 cached, 3 more requested and room for 5, two fit: the callback reports 2 and the
        // count reaches 5.
        TestSdk.idleUntil { preloads.results.size == 2 }
        assertEquals("native_home cached 2", preloads.results[1])
        assertEquals(5, SpaceNativeAd.cacheCount("native_home"))

        SpaceNativeAd.clearCache("native_home")
        assertFalse(SpaceNativeAd.isReady("native_home"))
        assertEquals(0, SpaceNativeAd.cacheCount("native_home"))
        controller.pause().stop().destroy()
    }

    @Test
    fun displayWaitsForARunningLoadOrLoadsItself() {
        val controller = TestSdk.startWithAds()
        val activity = controller.get()
        val waiting = Recorder()
        val loading = Recorder()
        val failing = Recorder()

        // the running preload's first id fails before its second loads
        SpaceNativeAd.preload("native_home")
        // A display while a preload for the same space runs waits for that load instead of
        // starting another.
        SpaceNativeAd.display("native_home", template(activity), waiting)
        SpaceNativeAd.preload("native_fail")
        SpaceNativeAd.display("native_fail", template(activity), failing)
        TestSdk.idleUntil { waiting.calls.isNotEmpty() && failing.calls.isNotEmpty() }
        TestSdk.idle(200)
        // The preloaded ad went to the waiting slot, so the cache is empty and this display loads
        // its own ad.
        SpaceNativeAd.display("native_home", template(activity), loading)
        TestSdk.idleUntil { loading.calls.size >= 3 }
        // two slots, no cache: the second waits for the first one's load, then loads its own
        val secondSlot = Recorder()
        SpaceNativeAd.display("native_home", template(activity), Recorder())
        SpaceNativeAd.display("native_home", template(activity), secondSlot)
        TestSdk.idleUntil { secondSlot.calls.isNotEmpty() }

        assertEquals(listOf("loaded", "impression", "paid 1000 USD"), waiting.calls)
        assertEquals(listOf("loaded", "impression", "paid 1000 USD"), loading.calls)
        assertEquals("loaded", secondSlot.calls.first())
        assertEquals(listOf("failed 1"), failing.calls) // the last id's error, not the 5 s timeout (-7)
        // Each loaded ad went straight to a slot, and none was left cached.
        assertEquals(0, SpaceNativeAd.cacheCount("native_home"))
        controller.pause().stop().destroy()
    }

    @Test
    fun failuresHideTheViewWithTheirCodes() {
        val controller = TestSdk.startWithAds()
        val results = mutableListOf<String>()
        // Each display gets a new template; the callback records the code and whether the view was
        // already GONE when the failure arrived.
        fun display(space: String) {
            val view = template(controller.get())
            SpaceNativeAd.display(space, view, object : NativeAdCallback {
                override fun onLoaded(nativeAdView: NativeAdView, nativeAd: NativeAd, space: String) { results += "$space loaded" }
                override fun onFailed(space: String, error: NativeAdError) {
                    results += "$space ${error.code} ${if (view.visibility == View.GONE) "hidden" else "shown"}"
                }
            })
        }
        val preloads = Preloads()
        display("missing")
        display("native_off")
        // An undeclared space, a disabled space and a space whose loads fail each report their own
        // code, for display and preload alike.
        display("native_fail")
        TestSdk.idleUntil { results.size == 3 }
        SpaceNativeAd.preload("missing", callback = preloads)
        SpaceNativeAd.preload("native_off", callback = preloads)
        SpaceNativeAd.preload("native_fail", callback = preloads)
        TestSdk.idleUntil { preloads.results.size == 3 }
        // For a premium user, native_home fails with its own code instead of loading.
        AdSpaceSDK.setPremiumUser(true)
        display("native_home")
        SpaceNativeAd.preload("native_home", callback = preloads)
        TestSdk.idle(200)
        // Reset so the next tests see ads enabled again.
        AdSpaceSDK.setPremiumUser(false)

        assertEquals(listOf("missing -4 hidden", "native_off -3 hidden", "native_fail -6 hidden", "native_home -2 hidden"), results)
        assertEquals(listOf("missing failed -4", "native_off failed -3", "native_fail failed -6", "native_home failed -2"), preloads.results)
        controller.pause().stop().destroy()
    }

    @Test
    fun loaderTellsOnlyTheFirstCallerWhileALoadRuns() {
        val controller = TestSdk.startWithAds()
        val results = mutableListOf<String>()
        // Builds a loader callback tagged with a name, recording either the ad unit id or the
        // error code.
        fun callback(name: String) = object : NativeAdLoader.LoadCallback {
            override fun onLoaded(entry: NativeAdEntry) { results += "$name ${entry.adUnitId}" }
            override fun onFailed(error: NativeAdError) { results += "$name ${error.code}" }
        }
        NativeAdLoader.load("native_home", callback = callback("first"))
        // This second load for the same space, made while the first runs, gets no callback at all:
        // only first appears in results.
        NativeAdLoader.load("native_home", callback = callback("second"))
        // missing fails at once, so its result is recorded before first's load completes.
        NativeAdLoader.load("missing", callback = callback("missing"))
        // isLoading is already true when load returns, before any idling.
        assertTrue(NativeAdLoader.isLoading("native_home"))
        TestSdk.idle(500)

        assertEquals(listOf("missing -4", "first ca-app-pub-1000/6001"), results)
        assertFalse(NativeAdLoader.isLoading("native_home"))
        controller.pause().stop().destroy()
    }
}
