package com.admob.adspace.core.event

import com.admob.adspace.core.logging.AdSpaceLog

/**
 * Lightweight event bus for ad events throughout the SDK.
 * Supports subscription, emission, and history tracking.
 */
class EventBus {

    /**
     * Holds each listener once: subscribing the same listener again leaves the set unchanged.
     */
    private val listeners = mutableSetOf<AdEventListener>()
    private val eventHistory = mutableListOf<AdEvent>()
    /**
     * History cap. The 101st event evicts the oldest, so at most the last 100 emitted events are
     * kept.
     */
    private val maxHistorySize = 100

    /**
     * Subscribe to ad events.
     * Thread-safe implementation.
     */
    fun subscribe(listener: AdEventListener) {
        // Both methods lock the set itself, the same monitor emit uses when it copies the set.
        synchronized(listeners) {
            listeners.add(listener)
            AdSpaceLog.d("EventBus: Listener subscribed. Total listeners: ${listeners.size}")
        }
    }

    /**
     * Unsubscribe from ad events.
     * Thread-safe implementation.
     */
    fun unsubscribe(listener: AdEventListener) {
        synchronized(listeners) {
            listeners.remove(listener)
            AdSpaceLog.d("EventBus: Listener unsubscribed. Total listeners: ${listeners.size}")
        }
    }

    /**
     * Emit an ad event to all subscribers.
     * Also stores event in history.
     */
    fun emit(event: AdEvent) {
        // Store in history
        synchronized(eventHistory) {
            // History is recorded before listeners run, so a listener calling getHistory already
            // sees this event.
            eventHistory.add(event)
            if (eventHistory.size > maxHistorySize) {
                eventHistory.removeAt(0)
            }
        }

        // Log the event with its ad unit or a descriptive substitute
        val adUnitId = when (event) {
            is AdEvent.Loaded -> event.adUnitId
            is AdEvent.Failed -> event.adUnitId
            is AdEvent.Impression -> event.adUnitId
            is AdEvent.Clicked -> event.adUnitId
            is AdEvent.Paid -> event.adUnitId
            is AdEvent.Dismissed -> event.adUnitId
            is AdEvent.Collapsed -> "N/A - Collapsed - ${event.position}"
            is AdEvent.UserEarnedReward -> "N/A - Reward: ${event.rewardType} (${event.rewardAmount})"
            is AdEvent.AdapterInitializationComplete -> "N/A - Adapters: ${event.timestamp}"
            is AdEvent.AdapterInitializationFailed -> "N/A - ${event.adapterName}"
            is AdEvent.ConfigError -> "N/A - ${event.errorMessage}"
        }
        // The when above has no else branch, so each new AdEvent subtype needs its own branch
        // here.
        AdSpaceLog.d("EventBus: Event emitted: ${event::class.simpleName} for space: ${event.space}, adUnitId: $adUnitId, timestamp: ${event.timestamp}")

        // Notify listeners (thread-safe copy to avoid ConcurrentModificationException)
        val listenersSnapshot = synchronized(listeners) {
            // Listeners are called from this copy, outside the lock. A listener may subscribe or
            // unsubscribe during dispatch; the change applies from the next emit.
            listeners.toList()
        }
        listenersSnapshot.forEach { listener ->
            try {
                listener.onAdEvent(event)
            } catch (e: Exception) {
                // A listener that throws an Exception is logged and skipped, and the rest still
                // run. Other Throwables still propagate.
                AdSpaceLog.e(e, "EventBus: Error in listener ${listener::class.simpleName}")
            }
        }
    }

    /**
     * Get event history.
     * Thread-safe implementation.
     */
    fun getHistory(): List<AdEvent> {
        return synchronized(eventHistory) {
            // Returns a copy, so callers can iterate it while emit keeps appending.
            eventHistory.toList()
        }
    }

    /**
     * Clear event history.
     * Thread-safe implementation.
     */
    fun clearHistory() {
        synchronized(eventHistory) {
            eventHistory.clear()
            AdSpaceLog.d("EventBus: History cleared")
        }
    }

    /**
     * Get listener count.
     * Thread-safe implementation.
     */
    fun getListenerCount(): Int {
        return synchronized(listeners) {
            listeners.size
        }
    }
}
