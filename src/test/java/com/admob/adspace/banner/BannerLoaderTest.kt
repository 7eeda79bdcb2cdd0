/*
 * Robolectric tests of BannerLoader, BannerCache and the banner enums against the spaces in the
 * host's ad_config.json. Recorder turns a host's BannerCallback calls into short strings and keeps
 * the loaded AdView. recordBus does the same for the SDK's event bus, filtered to one space. The
 * tests cover a waterfall where the first id fails and the second loads, and loads issued before
 * the ads SDK is ready that run once it is. They also check the error code for each failure path,
 * the cache's eviction of detached or old entries, and parsing that is case-exact.
 */
package com.admob.adspace.banner

import android.view.View
import android.widget.FrameLayout
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.TestSdk
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.AdEventListener
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerLoaderTest {

    /** Records a host's BannerCallback calls as short strings. */
    private class Recorder : BannerCallback {
        /**
         * Entries in call order, such as "failed -6" or "collapsed top".
         */
        val calls = mutableListOf<String>()
        /**
         * The AdView from the most recent onLoaded, so the test can attach it.
         */
        var adView: AdView? = null
        override fun onLoaded(adView: AdView, space: String) { this.adView = adView; calls += "loaded" }
        override fun onFailed(space: String, error: BannerError) { calls += "failed ${error.code}" }
        override fun onImpression(space: String) { calls += "impression" }
        override fun onClicked(space: String) { calls += "clicked" }
        override fun onPaid(space: String, revenue: AdRevenue) { calls += "paid ${revenue.value} ${revenue.currencyCode}" }
        override fun onCollapsed(space: String, position: CollapsiblePosition) { calls += "collapsed ${position.value}" }
    }

    /**
     * Events for other spaces are dropped. Loaded, Failed and Paid entries carry the ad unit id,
     * and any other event is recorded by its class name, such as "Impression".
     */
    private fun recordBus(space: String): List<String> {
        val seen = mutableListOf<String>()
        AdSpaceSDK.setAdCallback(object : AdEventListener {
            override fun onAdEvent(event: AdEvent) {
                if (event.space != space) return
                seen += when (event) {
                    is AdEvent.Loaded -> "Loaded ${event.adUnitId}"
                    is AdEvent.Failed -> "Failed ${event.adUnitId}"
                    is AdEvent.Paid -> "Paid ${event.adUnitId} ${event.revenue}"
                    else -> event::class.simpleName!!
                }
            }
        })
        // The list is returned at once and filled later as events arrive.
        return seen
    }

    @Test
    fun hostShowsInlineAdaptiveBannerFromTheWaterfall() {
        // Restarts the SDK, resumes an activity and waits until the ads SDK is ready.
        val controller = TestSdk.startWithAds()
        val bus = recordBus("banner_home")
        val banner = Recorder()

        BannerLoader.loadInlineAdaptive("banner_home", 360, banner)
        // Waits for the three callbacks of a successful banner: loaded, impression and paid.
        TestSdk.idleUntil { banner.calls.size >= 3 }
        controller.get().setContentView(banner.adView)

        assertEquals(listOf("loaded", "impression", "paid 0.001 USD"), banner.calls)
        // The bus shows bad-id failing before the second id loads, while the host callback above
        // sees no failure, because a later id succeeded.
        assertEquals(
            listOf("Failed bad-id", "Loaded ca-app-pub-1000/7001", "Impression", "Paid ca-app-pub-1000/7001 0.001"),
            bus
        )
        controller.pause().stop().destroy()
    }

    @Test
    fun loadsBeforeAdsAreReadyRunOnceThey() {
        TestSdk.restart()
        val plain = Recorder()
        val collapsible = Recorder()
        BannerLoader.load("banner_home", AdSize.BANNER, plain)
        BannerLoader.loadCollapsible("banner_home", 360, CollapsiblePosition.TOP, collapsible)
        // Before any activity resumes, the ads SDK isn't ready, so 500 ms of idling produces no
        // callbacks.
        TestSdk.idle(500)
        assertEquals(emptyList<String>(), plain.calls + collapsible.calls)

        val controller = TestSdk.resumedActivity()
        // The collapsible banner waits for four entries because onCollapsed comes first; the extra
        // 500 ms lets any late duplicate calls show up in the equality checks.
        TestSdk.idleUntil { plain.calls.size >= 3 && collapsible.calls.size >= 4 }
        TestSdk.idle(500)

        assertEquals(listOf("loaded", "impression", "paid 0.001 USD"), plain.calls)
        // the second id loads, still as a collapsible banner
        assertEquals(listOf("collapsed top", "loaded", "impression", "paid 0.001 USD"), collapsible.calls)
        controller.pause().stop().destroy()
    }

    @Test
    fun failuresReportTheirCodes() {
        val controller = TestSdk.startWithAds()
        val calls = mutableListOf<String>()
        // Only onLoaded and onFailed are overridden, so the other BannerCallback members must have
        // default bodies.
        val record = object : BannerCallback {
            override fun onLoaded(adView: AdView, space: String) { calls += "$space loaded" }
            override fun onFailed(space: String, error: BannerError) { calls += "$space ${error.code}" }
        }
        // Codes by case: missing gives -1 for all three load styles, banner_off gives -2, a 100 by
        // 100 fixed size on banner_home gives -5, and banner_empty and banner_fail give -6.
        BannerLoader.load("missing", AdSize.BANNER, record)
        BannerLoader.loadAnchoredAdaptive("missing", 360, AnchorPosition.BOTTOM, record)
        BannerLoader.loadCollapsible("missing", 360, CollapsiblePosition.BOTTOM, record)
        BannerLoader.load("banner_off", AdSize.BANNER, record)
        BannerLoader.loadCollapsible("banner_off", 360, CollapsiblePosition.BOTTOM, record)
        BannerLoader.loadFixedSize("banner_home", AdSize(100, 100), record)
        BannerLoader.load("banner_empty", AdSize.BANNER, record)
        BannerLoader.load("banner_fail", AdSize.BANNER, record)
        BannerLoader.loadCollapsible("banner_fail", 360, CollapsiblePosition.TOP, record)
        // Waits for one failure from each of the nine loads above.
        TestSdk.idleUntil { calls.size == 9 }
        AdSpaceSDK.setPremiumUser(true)
        BannerLoader.loadFixedSize("banner_home", AdSize.MEDIUM_RECTANGLE, record)
        BannerLoader.loadCollapsible("banner_home", 360, CollapsiblePosition.TOP, record)
        // Premium is switched off again before any idling, yet both loads still fail with -3, so
        // the premium check happens when load is called.
        AdSpaceSDK.setPremiumUser(false)
        TestSdk.idle(200)

        assertEquals(
            listOf(
                "missing -1", "missing -1", "missing -1", "banner_off -2", "banner_off -2",
                "banner_home -5", "banner_empty -6", "banner_fail -6", "banner_fail -6",
                "banner_home -3", "banner_home -3"
            ),
            calls
        )
        controller.pause().stop().destroy()
    }

    @Test
    fun cacheKeepsOnlyFreshAttachedBanners() {
        val controller = TestSdk.startWithAds()
        BannerCache.clear()
        val activity = controller.get()
        val root = FrameLayout(activity).also { activity.setContentView(it) }
        // Each AdView gets one child, so destruction shows as childCount falling to 0. Attached
        // entries go into root, and age moves the creation time back.
        fun banner(space: String, attached: Boolean, age: Long = 0L): BannerEntry {
            val adView = AdView(activity).apply { addView(View(activity)) }
            if (attached) root.addView(adView)
            return BannerEntry(adView, System.currentTimeMillis() - age, space).also { BannerCache.put(space, it) }
        }
        val shown = banner("a", attached = true)
        val detached = banner("b", attached = false)
        // 3_600_000 ms is one hour, old enough to be evicted.
        val expired = banner("c", attached = true, age = 3_600_000L)

        // get returns only the attached, fresh entry; the detached entry and the hour-old entry
        // both come back null.
        assertSame(shown, BannerCache.get("a"))
        assertNull(BannerCache.get("b"))
        assertNull(BannerCache.get("c"))
        // The two evicted entries are gone from the space list as well.
        assertEquals(listOf("a"), BannerCache.getSpaces())
        assertEquals(0, detached.adView.childCount + expired.adView.childCount) // evicted banners are destroyed
        BannerCache.clear()
        // clear empties the cache and destroys the banner that is still shown.
        assertEquals(0, BannerCache.size())
        assertEquals(0, shown.adView.childCount)
        controller.pause().stop().destroy()
    }

    @Test
    fun parsersAcceptOnlyTheExactValues() {
        assertEquals(BannerType.ANCHORED_ADAPTIVE, BannerType.fromValue("anchored_adaptive"))
        assertEquals(AnchorPosition.TOP, AnchorPosition.fromValue("top"))
        assertEquals(CollapsiblePosition.BOTTOM, CollapsiblePosition.fromValue("bottom"))
        // Every parser rejects "Top" because of its capital letter.
        for (parse in listOf<(String) -> Any>(BannerType::fromValue, AnchorPosition::fromValue, CollapsiblePosition::fromValue)) {
            assertThrows(IllegalArgumentException::class.java) { parse("Top") }
        }
        // Upper case is rejected even when the value is otherwise a real banner type name.
        assertThrows(IllegalArgumentException::class.java) { BannerType.fromValue("COLLAPSIBLE") }
    }
}
