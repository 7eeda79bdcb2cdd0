/*
 * Runs a callback once AdMob reports readiness, or a timeout callback if readiness does not come
 * within timeoutMs. The real delegate checks readiness first, then subscribes to the event bus for
 * AdapterInitializationComplete. After subscribing it checks again, which catches readiness that
 * arrived before the listener attached, and it schedules a main-thread timer. A single
 * AtomicBoolean shared by the listener, the second check and the timer lets at most one of them
 * run a callback. Internal code can swap the delegate, and reset restores the real one.
 */
package com.admob.adspace.core

import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.AdEventListener
import com.admob.adspace.core.event.EventBus
import com.admob.adspace.core.logging.AdSpaceLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Centralizes AdMob readiness checks and deferred work.
 * Uses event-driven waiting with a bounded timeout to avoid missing events
 * when the SDK is already ready before listeners attach.
 */
object AdMobReadinessGate {
    private const val DEFAULT_TIMEOUT_MS = 5_000L

    /**
     * Volatile so a swapped delegate is seen by callers on any thread.
     */
    @Volatile
    internal var delegate: Delegate = RealDelegate

    fun runWhenReady(
        tag: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        onReady: () -> Unit,
        onTimeout: () -> Unit,
    ) {
        delegate.runWhenReady(tag, timeoutMs, onReady, onTimeout)
    }

    internal fun reset() {
        delegate = RealDelegate
    }

    internal interface Delegate {
        fun runWhenReady(
            tag: String,
            timeoutMs: Long,
            onReady: () -> Unit,
            onTimeout: () -> Unit,
        )
    }

    private object RealDelegate : Delegate {
        override fun runWhenReady(
            tag: String,
            timeoutMs: Long,
            onReady: () -> Unit,
            onTimeout: () -> Unit,
        ) {
            // Fast path: no listener or timer is created when AdMob is already ready.
            if (AdSpaceSdkFacade.isAdMobReady()) {
                AdSpaceLog.d("AdMobReadinessGate: AdMob already ready for $tag")
                onReady()
                return
            }

            val eventBus = AdSpaceSdkFacade.getEventBus()
            // Whichever path first flips this flag unsubscribes and runs its callback; later paths
            // find compareAndSet false and do nothing.
            val completed = AtomicBoolean(false)
            val listener =
                object : AdEventListener {
                    override fun onAdEvent(event: AdEvent) {
                        if (event is AdEvent.AdapterInitializationComplete && completed.compareAndSet(false, true)) {
                            eventBus.unsubscribe(this)
                            AdSpaceLog.d("AdMobReadinessGate: AdMob became ready for $tag")
                            onReady()
                        }
                    }
                }

            eventBus.subscribe(listener)

            // Covers readiness reached between the first check and subscribe, when the completion
            // event may already have been published.
            if (AdSpaceSdkFacade.isAdMobReady() && completed.compareAndSet(false, true)) {
                eventBus.unsubscribe(listener)
                AdSpaceLog.d("AdMobReadinessGate: AdMob ready after subscribe for $tag")
                onReady()
                return
            }

            // The timer is not cancelled when readiness wins; when it later fires, the flag is
            // already set and the block does nothing.
            AdSpaceThreadDispatcher.postToMainDelayed(timeoutMs) {
                if (completed.compareAndSet(false, true)) {
                    eventBus.unsubscribe(listener)
                    AdSpaceLog.w("AdMobReadinessGate: Timed out waiting for AdMob readiness for $tag")
                    onTimeout()
                }
            }
        }
    }
}
