// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk

import android.content.Context
import com.google.android.libraries.ads.mobile.sdk.common.StandInAds
import com.google.android.libraries.ads.mobile.sdk.initialization.AdapterStatus
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener

object MobileAds {
    @Volatile
    private var status = InitializationStatus(emptyMap())

    /** Empty until [initialize] has reported; then one ready adapter. */
    val initializationStatus: InitializationStatus
        get() = status

    /** Reports one ready adapter to [listener], posted on the main looper. */
    fun initialize(
        context: Context,
        initializationConfig: InitializationConfig,
        listener: OnAdapterInitializationCompleteListener,
    ) {
        StandInAds.post {
            val ready = InitializationStatus(
                mapOf(
                    ADAPTER_NAME to AdapterStatus(
                        initializationState = AdapterStatus.InitializationState.READY,
                        description = "Ready (stand-in)",
                        latency = 0,
                    ),
                ),
            )
            status = ready
            listener.onAdapterInitializationComplete(ready)
        }
    }

    private const val ADAPTER_NAME = "com.google.android.libraries.ads.mobile.sdk.MobileAds"
}
