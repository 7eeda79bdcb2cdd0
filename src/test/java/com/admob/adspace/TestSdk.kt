package com.admob.adspace

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import androidx.lifecycle.ProcessLifecycleInitializer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Field

/**
 * The SDK is a process-wide object and outlives one test's Application in the Robolectric
 * sandbox: [restart] starts it again on this test's host app, so no test depends on another.
 */
object TestSdk {

    fun restart(config: AdSpaceSDKConfig = AdSpaceSDKConfig(debug = true)): Application {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric runs no content provider, and the startup library initializes once per
        // sandbox: attach ProcessLifecycleOwner to this test's app too
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ProcessLifecycleInitializer().create(app)
        for (flag in listOf("isInitialized", "wasInBackground", "isHandlingResume")) {
            sdkField(flag).setBoolean(null, false)
        }
        sdkField("lastResumeHandlerTime").setLong(null, 0L)
        AdSpaceSDK.checkCmpShown = false
        AdSpaceSDK.cmpShown = false
        AdSpaceSDK.setPremiumUser(false)
        AdSpaceSDK.initialize(app, config)
        return app
    }

    /** One of AdSpaceSDK's own (private) fields, for state that no public call resets. */
    fun sdkField(name: String): Field = AdSpaceSDK::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** How many spaces the host's ad_config.json declares. */
    fun hostSpaceCount(): Int = org.json.JSONObject(
        RuntimeEnvironment.getApplication().assets.open("ad_config.json").bufferedReader().readText()
    ).getJSONArray("spaces").length()

    /** Idles the main looper in small steps until [done] holds, or fails after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    /** Starts an activity; its first resume runs the automatic consent flow, then the ads SDK starts. */
    fun resumedActivity(): ActivityController<ComponentActivity> =
        Robolectric.buildActivity(ComponentActivity::class.java).setup()

    fun startWithAds(): ActivityController<ComponentActivity> {
        restart()
        val controller = resumedActivity()
        idleUntil { AdSpaceSDK.isAdMobReady() }
        return controller
    }
}
