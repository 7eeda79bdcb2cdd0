// Stand-in for UMP's UserMessagingPlatform: hands out one ConsentInformation per application
// context and "shows" the consent and privacy options forms, answering on the main looper.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.WeakHashMap

/**
 * Displays no form, unlike real UMP: required consent counts as accepted at once, and the
 * dismissal listener runs later on the main looper.
 */
object UserMessagingPlatform {

    private val instances = WeakHashMap<Context, ConsentInformation>()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation {
        val key = context.applicationContext ?: context
        return synchronized(instances) { instances.getOrPut(key) { ConsentInformation() } }
    }

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(
        activity: Activity,
        listener: ConsentForm.OnConsentFormDismissedListener
    ) {
        val info = getConsentInformation(activity)
        Handler(Looper.getMainLooper()).post {
            listener.onConsentFormDismissed(info.loadAndShowFormIfRequired(activity))
        }
    }

    @JvmStatic
    fun showPrivacyOptionsForm(
        activity: Activity,
        listener: ConsentForm.OnConsentFormDismissedListener
    ) {
        val info = getConsentInformation(activity)
        Handler(Looper.getMainLooper()).post {
            listener.onConsentFormDismissed(info.showPrivacyForm(activity))
        }
    }
}
