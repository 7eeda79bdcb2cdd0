package com.admob.adspace

import android.app.Activity
import com.admob.adspace.TestSdk.sdkField
import com.admob.adspace.core.event.AdEvent
import org.robolectric.android.controller.ActivityController

/** Helpers shared by the full-screen ad tests (interstitial, app open, rewarded). */
object FullScreenKit {

    /** Impressions the SDK reported on its event bus for [space]. */
    fun impressions(space: String): Int =
        AdSpaceSDK.getEventBus().getHistory().count { it is AdEvent.Impression && it.space == space }

    val isHandlingResume: Boolean get() = sdkField("isHandlingResume").getBoolean(null)

    /**
     * Takes the app to the background and back: ProcessLifecycleOwner dispatches stop 700 ms after
     * the last activity stops, then start when one starts again. The resume handler's 1000 ms
     * wall-clock cooldown is reset first, as if that time had passed.
     */
    fun <T : Activity> backgroundAndReturn(controller: ActivityController<T>) {
        sdkField("lastResumeHandlerTime").setLong(null, 0L)
        controller.pause().stop()
        TestSdk.idle(1000)
        controller.restart().resume()
    }

    /** Runs [block] while the SDK reports not initialized, as before AdSpaceSDK.initialize. */
    fun withSdkNotInitialized(block: () -> Unit) {
        val flag = sdkField("isInitialized")
        flag.setBoolean(null, false)
        try {
            block()
        } finally {
            flag.setBoolean(null, true)
        }
    }
}
