/*
 * Routes MobileAds SDK initialization and status queries through one replaceable delegate, so
 * callers such as AdMobManagerImpl reach either the real SDK or a substitute. Each public method
 * reads the current delegate at call time, and reset puts the real SDK back.
 */
package com.admob.adspace.admob

import android.content.Context

import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener

import kotlin.jvm.Volatile

/**
 * Facade over MobileAds SDK initialization.
 *
 * [delegate] can be replaced to simulate SDK callbacks; [reset] restores the real SDK.
 */
public object MobileAdsFacade {
    public interface Delegate {
        public fun initialize(
            context: Context,
            config: InitializationConfig,
            onComplete: (InitializationStatus) -> Unit,
        )

        public fun getInitializationStatus(): InitializationStatus
    }

    /**
     * Wraps the Kotlin callback in the SDK's OnAdapterInitializationCompleteListener, so the SDK's
     * completion signal reaches onComplete.
     */
    private object RealDelegate : Delegate {
        override fun initialize(
            context: Context,
            config: InitializationConfig,
            onComplete: (InitializationStatus) -> Unit,
        ) = MobileAds.initialize(
            context,
            config,
            OnAdapterInitializationCompleteListener(onComplete),
        )

        override fun getInitializationStatus(): InitializationStatus = MobileAds.initializationStatus
    }

    /**
     * Volatile so that a delegate swapped on one thread is seen by calls made on another thread.
     */
    @Volatile
    internal var delegate: Delegate = RealDelegate

    internal fun reset() {
        delegate = RealDelegate
    }

    public fun initialize(
        context: Context,
        config: InitializationConfig,
        onComplete: (InitializationStatus) -> Unit,
    ) {
        // An onComplete already handed to an earlier delegate stays with that delegate after a
        // swap.
        delegate.initialize(context, config, onComplete)
    }

    public fun getInitializationStatus(): InitializationStatus =
        delegate.getInitializationStatus()
}
