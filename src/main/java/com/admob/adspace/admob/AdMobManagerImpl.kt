package com.admob.adspace.admob

import android.content.Context

import com.admob.adspace.core.AdSpaceSdkFacade
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.EventBus
import com.admob.adspace.core.logging.AdSpaceLog
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus

import kotlinx.coroutines.CompletableDeferred

/**
 * Implementation of AdMobManager that wraps the real AdMob SDK.
 *
 * Provides idempotent SDK initialization with proper synchronization to ensure
 * the SDK is only initialized once, even under concurrent access.
 */
internal class AdMobManagerImpl(
    private val eventBus: EventBus,
) : AdMobManager {
    // Thread-safe state management
    private val initializationLock = Any()
    private var initializationState = InitializationState.NOT_STARTED
    private var initializationDeferred: CompletableDeferred<Unit> = CompletableDeferred()
    private var initializationStartedAtMs = 0L
    private var initializationTimeoutTelemetrySent = false

    private enum class InitializationState {
        NOT_STARTED, // Initialization has not started
        INITIALIZING, // Initialization is in progress
        INITIALIZED, // Initialization completed successfully
    }

    /** Initialize the AdMob SDK (idempotent). Thread-safe. */
    override suspend fun initialize(
        context: Context,
        appId: String,
    ) {
        // The decision is made under the lock, but the SDK call happens after it is released. Only
        // the caller that moves the state from NOT_STARTED starts the SDK. Concurrent callers get
        // that same deferred and wait on it. The return in the INITIALIZED branch exits initialize
        // itself.
        val (shouldStartInitialization, deferred) = synchronized(initializationLock) {
            when (initializationState) {
                InitializationState.INITIALIZED -> {
                    AdSpaceLog.d("AdMobManager: Already initialized, skipping")
                    return
                }

                InitializationState.INITIALIZING -> {
                    AdSpaceLog.d("AdMobManager: Initialization already in progress, waiting")
                    // Return existing deferred to wait for completion
                    Pair(false, initializationDeferred)
                }

                InitializationState.NOT_STARTED -> {
                    AdSpaceLog.d("AdMobManager: Initializing MobileAds SDK with appId: $appId")
                    // Mark as initializing
                    initializationState = InitializationState.INITIALIZING
                    // A retry gets a fresh deferred, because a deferred from a failed attempt was
                    // completed exceptionally and cannot be reused. A pending one is kept, so
                    // awaitInitialization callers from before the first start are told too.
                    if (initializationDeferred.isCompleted) initializationDeferred = CompletableDeferred()
                    initializationStartedAtMs = System.currentTimeMillis()
                    initializationTimeoutTelemetrySent = false
                    Pair(true, initializationDeferred)
                }
            }
        }
        if (shouldStartInitialization) {
            scheduleInitializationTimeoutTelemetry()
            try {
                // Build request configuration with the configured test device IDs
                val requestConfiguration = RequestConfiguration.Builder()
                    .setTestDeviceIds(AdSpaceSdkFacade.getTestDevices())
                    .build()

                // Initialize SDK through MobileAdsFacade so its delegate can be swapped
                MobileAdsFacade.initialize(
                    context,
                    InitializationConfig.Builder(appId)
                        .setRequestConfiguration(requestConfiguration)
                        .build(),
                ) { initializationStatus ->
                    handleInitializationComplete(initializationStatus)
                }
            } catch (t: Throwable) {
                // If initialization fails synchronously, reset state and fail fast
                val reason = "Initialization threw before callback: ${t.message ?: t::class.java.simpleName}"
                // Resetting to NOT_STARTED lets a later call retry. Callers already waiting on
                // this deferred receive the same exception from await.
                synchronized(initializationLock) {
                    initializationState = InitializationState.NOT_STARTED
                    // This leaves a deferred alone if the completion callback already finished it.
                    if (!initializationDeferred.isCompleted) {
                        initializationDeferred.completeExceptionally(t)
                    }
                }
                emitInitializationFailureTelemetry(reason)
                // The starting caller gets the original throwable, while the failure event carries
                // only a message.
                throw t
            }
        }

        // Wait for initialization to complete (or return immediately if already done)
        deferred.await()
    }

    /** Check if the SDK has been initialized. Thread-safe. */
    override fun isInitialized(): Boolean {
        synchronized(initializationLock) {
            return initializationState == InitializationState.INITIALIZED
        }
    }

    /** Wait for initialization triggered by initialize() to complete. */
    override suspend fun awaitInitialization() {
        // This waits on whichever attempt is current when it is called. If that attempt fails
        // synchronously, await rethrows its exception.
        val deferred = synchronized(initializationLock) { initializationDeferred }
        deferred.await()
    }

    /** Log adapter initialization status for debugging. Only logs information, does not affect logic. */
    override fun logAdapterStatus() {
        // Adapter status is only queried after the completion callback has marked the SDK as
        // initialized.
        if (!isInitialized()) {
            AdSpaceLog.w("AdMobManager: SDK not initialized, cannot log adapter status")
            return
        }

        try {
            val initializationStatus = MobileAdsFacade.getInitializationStatus()
            logAdapterStatus(initializationStatus)
        } catch (e: Exception) {
            AdSpaceLog.e(e, "AdMobManager: Failed to get initialization status")
        }
    }

    /**
     * Handle initialization completion callback from AdMob SDK.
     * Updates state and completes the deferred to notify waiting coroutines.
     */
    private fun handleInitializationComplete(initializationStatus: InitializationStatus) {
        val completionTimeMs = System.currentTimeMillis()
        // State and start time are read together under the lock. Completion, logging and event
        // emission then run outside it. timeoutSentBefore shows whether a failure event was
        // already emitted for this attempt.
        val (deferred, startMs, timeoutSentBefore) = synchronized(initializationLock) {
            // Update state to initialized
            initializationState = InitializationState.INITIALIZED
            Triple(initializationDeferred, initializationStartedAtMs, initializationTimeoutTelemetrySent)
        }
        // A deferred that was already completed, including exceptionally, keeps its first result.
        if (!deferred.isCompleted) {
            deferred.complete(Unit)
        }

        // Wall-clock time can move backwards, so a negative duration is clamped to 0.
        val initDurationMs = (completionTimeMs - startMs).coerceAtLeast(0L)

        // Log adapter status for debugging (but don't use it for business logic)
        logAdapterStatus(initializationStatus)

        // Emit adapter initialization complete event
        eventBus.emit(
            AdEvent.AdapterInitializationComplete(
                initializationStatus.adapterStatusMap,
            ),
        )

        if (timeoutSentBefore) {
            AdSpaceLog.w("AdMobManager: MobileAds SDK initialized after timeout telemetry in ${initDurationMs}ms")
        } else {
            AdSpaceLog.d("AdMobManager: MobileAds SDK initialized successfully in ${initDurationMs}ms")
        }
    }

    private fun scheduleInitializationTimeoutTelemetry() {
        // This only reports a slow start; it never fails the deferred. Waiters keep waiting, and a
        // later callback still moves the state to INITIALIZED.
        AdSpaceThreadDispatcher.postToMainDelayed(INITIALIZATION_TIMEOUT_TELEMETRY_MS) {
            val elapsedMs: Long
            synchronized(initializationLock) {
                // Nothing is emitted if the attempt already completed or was reset by a
                // synchronous throw, or if this attempt already reported.
                if (initializationState != InitializationState.INITIALIZING || initializationTimeoutTelemetrySent) {
                    return@postToMainDelayed
                }
                initializationTimeoutTelemetrySent = true
                // The elapsed time is taken under the lock together with the flag, so it matches
                // the attempt being reported.
                elapsedMs = (System.currentTimeMillis() - initializationStartedAtMs).coerceAtLeast(0L)
            }

            val reason = "Initialization timed out after ${elapsedMs}ms"
            AdSpaceLog.w("AdMobManager: $reason")
            emitInitializationFailureTelemetry(reason)
        }
    }

    private fun emitInitializationFailureTelemetry(reason: String) {
        eventBus.emit(
            AdEvent.AdapterInitializationFailed(
                MOBILE_ADS_ADAPTER_NAME,
                reason,
            ),
        )
    }

    /** Logs adapter initialization status for debugging. It only logs information, does not affect logic. */
    private fun logAdapterStatus(initializationStatus: InitializationStatus) {
        AdSpaceLog.d("AdMobManager: Adapter initialization complete")
        AdSpaceLog.d("AdMobManager: Total adapters: ${initializationStatus.adapterStatusMap.size}")

        for ((className, status) in initializationStatus.adapterStatusMap) {
            AdSpaceLog.d(
                "AdMobManager: Adapter: $className, " +
                        "State: ${status.initializationState}, " +
                        "Latency: ${status.latency}ms, " +
                        "Description: ${status.description}",
            )
        }
    }

    private companion object {
        /**
         * Example: if the callback has not fired 5,000 ms after the start, one failure event is
         * emitted, and the SDK may still complete afterwards.
         */
        private const val INITIALIZATION_TIMEOUT_TELEMETRY_MS = 5_000L
        private const val MOBILE_ADS_ADAPTER_NAME = "MobileAds"
    }
}
