package com.admob.adspace.core.event

/**
 * Listener interface for receiving ad events.
 */
interface AdEventListener {
    /**
     * Called when an ad event occurs.
     */
    fun onAdEvent(event: AdEvent)
}
