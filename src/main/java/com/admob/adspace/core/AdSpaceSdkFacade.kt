/*
 * Routes reads of SDK-wide state (config manager, event bus, test devices, ad type enablement and
 * AdMob readiness) through a replaceable delegate. By default every call forwards to the matching
 * AdSpaceSDK method. Internal code may assign another Delegate, and reset restores the forwarding
 * one.
 */
package com.admob.adspace.core

import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.config.AdsType
import com.admob.adspace.config.ConfigManager
import com.admob.adspace.core.event.EventBus

/**
 * Centralized access point for AdSpaceSDK state.
 * This keeps feature code decoupled from global SDK state and makes it easier to swap in test doubles.
 */
object AdSpaceSdkFacade {
    /**
     * Volatile and read on each call, so replacing it affects the next call from any thread.
     */
    @Volatile
    internal var delegate: Delegate = RealDelegate

    fun getConfigManager(): ConfigManager = delegate.getConfigManager()

    fun getEventBus(): EventBus = delegate.getEventBus()

    fun getTestDevices(): List<String> = delegate.getTestDevices()

    fun isAdTypeEnabled(adType: AdsType): Boolean = delegate.isAdTypeEnabled(adType)

    /**
     * AdMobReadinessGate calls this both before and after subscribing to readiness events.
     */
    fun isAdMobReady(): Boolean = delegate.isAdMobReady()

    internal fun reset() {
        delegate = RealDelegate
    }

    internal interface Delegate {
        fun getConfigManager(): ConfigManager

        fun getEventBus(): EventBus

        fun getTestDevices(): List<String>

        fun isAdTypeEnabled(adType: AdsType): Boolean

        fun isAdMobReady(): Boolean
    }

    private object RealDelegate : Delegate {
        override fun getConfigManager(): ConfigManager = AdSpaceSDK.getConfigManager()

        override fun getEventBus(): EventBus = AdSpaceSDK.getEventBus()

        override fun getTestDevices(): List<String> = AdSpaceSDK.getTestDevices()

        override fun isAdTypeEnabled(adType: AdsType): Boolean = AdSpaceSDK.isAdTypeEnabled(adType)

        override fun isAdMobReady(): Boolean = AdSpaceSDK.isAdMobReady()
    }
}
