package com.admob.adspace.cmp

import android.app.Activity
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.core.logging.AdSpaceLog
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implementation of CMPManager using Google UMP (User Messaging Platform) SDK.
 * 
 * Features:
 * - Thread-safe consent flow
 * - Callback queue for concurrent consent requests
 */
class CMPManagerImpl(
    private val consentInformation: ConsentInformation
) : CMPManager {
    
    private var consentStatus: ConsentStatus = ConsentStatus.UNKNOWN
    
    // Thread-safe consent flow state
    private val isConsentFlowInProgress = AtomicBoolean(false)
    /**
     * Null entries are kept too; completeConsentFlow() passes over them through
     * callback?.invoke().
     */
    private val pendingCallbacks = CopyOnWriteArrayList<(() -> Unit)?>()
    
    // Track if consent has been gathered for this SDK session (in-memory only)
    // False until requestConsent() completes
    private var isConsentGathered = false
    
    // Track if consentInformation.requestConsentInfoUpdate() has been called this launch
    private var hasUpdatedConsentInfoThisLaunch = false
    
    // Last known canRequestAds value from UMP (updated after requestConsentInfoUpdate)
    private var lastKnownCanRequestAds: Boolean = false
    
    /**
     * Resets per-launch state only and leaves consentInformation untouched. Both canShowAds() and
     * canRequestAds() report false until requestConsent() gets a UMP update result.
     */
    override suspend fun initialize(context: Context) {
        AdSpaceLog.d("CMPManager: Initializing with application context")
        hasUpdatedConsentInfoThisLaunch = false
        isConsentGathered = false
        lastKnownCanRequestAds = false
        consentStatus = ConsentStatus.UNKNOWN
    }
    
    /**
     * The callback is queued before the compareAndSet. A call that arrives while a flow runs is
     * served when that flow completes, and only the first caller starts a UMP request.
     */
    override fun requestConsent(activity: Activity, onConsentGathered: (() -> Unit)?) {
        AdSpaceLog.d("CMPManager: Requesting consent")
        
        // Add callback to pending queue
        pendingCallbacks.add(onConsentGathered)
        
        // Check if consent flow is already in progress
        if (!isConsentFlowInProgress.compareAndSet(false, true)) {
            AdSpaceLog.d("CMPManager: Consent flow already in progress, callback queued")
            return
        }
        
        if (activity !is LifecycleOwner) {
            AdSpaceLog.w("CMPManager: Activity does not implement LifecycleOwner, skipping lifecycle observer")
        }
        
        // Observe activity lifecycle
        if (activity is LifecycleOwner) {
            activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    super.onDestroy(owner)
                }
            })
        }
        
        // Debug settings are always built but are attached to the request only when
        // AdSpaceSDK.isDebug is true.
        val debugSettingsBuilder = ConsentDebugSettings.Builder(activity)
            .addTestDeviceHashedId("emulator")
        
        // Add test devices if in debug mode
        if (AdSpaceSDK.isDebug) {
            AdSpaceSDK.getTestDevices().forEach { deviceId ->
                debugSettingsBuilder.addTestDeviceHashedId(deviceId)
            }
            // Force EEA geography for testing in debug mode
            debugSettingsBuilder.setForceTesting(true)
            // Forces the EEA path so the consent form can appear on test devices wherever they
            // really are.
            debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
        }
        
        val debugSettings = debugSettingsBuilder.build()
        
        val requestParametersBuilder = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
        
        // Only set debug settings if in debug mode
        if (AdSpaceSDK.isDebug) {
            requestParametersBuilder.setConsentDebugSettings(debugSettings)
        }
        
        val requestParameters = requestParametersBuilder.build()
        
        // Shown while consent info is fetched; either listener dismisses it
        val loadingDialog = ConsentLoadingDialog.createAndShow(activity)
        // Either listener ends in completeConsentFlow(), which releases the in-progress flag and
        // runs every queued callback. A form error is logged but does not stop completion.
        consentInformation.requestConsentInfoUpdate(
            activity,
            requestParameters,
            {
                dismissLoadingDialogSafely(loadingDialog)
                // Consent info updated successfully (discovery phase)
                hasUpdatedConsentInfoThisLaunch = true
                
                // Capture canRequestAds value ONCE after update succeeds
                // This value is used for ALL subsequent canShowAds() calls in this launch
                // CRITICAL: Never query consentInformation directly in canShowAds()
                lastKnownCanRequestAds = consentInformation.canRequestAds()
                // Must follow the capture above, because onConsentInfoUpdated() derives
                // consentStatus from lastKnownCanRequestAds.
                onConsentInfoUpdated()
                
                // When UMP already allows requests, no form is loaded and the callbacks run at
                // once.
                if (lastKnownCanRequestAds) {
                    // Consent already obtained - DO NOT show any UI
                    AdSpaceLog.d("CMPManager: Consent already obtained, no form needed")
                    completeConsentFlow()
                } else {
                    // Consent may be required - show form if needed
                    AdSpaceLog.d("CMPManager: Loading and showing consent form if required")
                    // The form result replaces the cached value. After a form error the flow still
                    // completes with whatever canRequestAds() then reports.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                        if (formError != null) {
                            AdSpaceLog.e("CMPManager: Consent form error: ${formError.message}")
                        } else {
                            AdSpaceLog.d("CMPManager: Consent form completed successfully or not required")
                        }
                        // Re-check canRequestAds after form shown and update cached value
                        lastKnownCanRequestAds = consentInformation.canRequestAds()
                        onConsentInfoUpdated()
                        completeConsentFlow()
                    }
                }
            },
            { error ->
                dismissLoadingDialogSafely(loadingDialog)
                hasUpdatedConsentInfoThisLaunch = true
                // Capture canRequestAds even when the update failed
                lastKnownCanRequestAds = consentInformation.canRequestAds()
                // Runs after the capture because onConsentInfoUpdateFailed() reads
                // lastKnownCanRequestAds.
                onConsentInfoUpdateFailed(error)
                completeConsentFlow()
            }
        )
    }
    
    /**
     * Safely dismiss loading dialog and handle any errors.
     */
    private fun dismissLoadingDialogSafely(dialog: ConsentLoadingDialog) {
        try {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        } catch (e: Exception) {
            AdSpaceLog.e(e, "CMPManager: Failed to dismiss loading dialog")
        }
    }
    
    /**
     * True only after a flow has completed and the cached UMP result was true. Between
     * initialize() and the first completed flow this is false.
     */
    override fun canShowAds(): Boolean {
        // Use cached lastKnownCanRequestAds (captured after requestConsentInfoUpdate)
        // CRITICAL: Never call consentInformation.canRequestAds() directly here
        val canShow = isConsentGathered && lastKnownCanRequestAds
        AdSpaceLog.d("CMPManager: canShowAds = $canShow (isConsentGathered=$isConsentGathered, lastKnownCanRequestAds=$lastKnownCanRequestAds)")
        return canShow
    }
    
    /**
     * False until an update has finished this launch, whether it succeeded or failed. After that
     * it asks UMP directly instead of using the cache, so it can differ from canShowAds().
     */
    override fun canRequestAds(): Boolean {
        // CRITICAL: Only call consentInformation.canRequestAds() AFTER requestConsentInfoUpdate() has completed
        val canRequest = if (hasUpdatedConsentInfoThisLaunch) {
            consentInformation.canRequestAds()
        } else {
            false
        }
        AdSpaceLog.d("CMPManager: canRequestAds = $canRequest")
        return canRequest
    }
    
    override fun isPrivacyOptionsRequired(): Boolean {
        val status = consentInformation.privacyOptionsRequirementStatus
        val isRequired = status == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        AdSpaceLog.d("CMPManager: isPrivacyOptionsRequired = $isRequired")
        return isRequired
    }
    
    override fun showPrivacyOptionsForm(activity: Activity, onDismissed: (() -> Unit)?) {
        AdSpaceLog.d("CMPManager: Showing privacy options form")
        UserMessagingPlatform.showPrivacyOptionsForm(activity) {
            AdSpaceLog.d("CMPManager: Privacy options form dismissed")
            onDismissed?.invoke()
        }
    }
    
    override fun getConsentStatus(): ConsentStatus {
        AdSpaceLog.d("CMPManager: getConsentStatus = $consentStatus")
        return consentStatus
    }
    
    /**
     * Maps the cached flag to OBTAINED or REQUIRED. NOT_REQUIRED is never produced here.
     */
    private fun onConsentInfoUpdated() {
        // Use the cached lastKnownCanRequestAds value
        consentStatus = if (lastKnownCanRequestAds) {
            ConsentStatus.OBTAINED
        } else {
            ConsentStatus.REQUIRED
        }
        AdSpaceLog.d("CMPManager: Consent info updated. Status = $consentStatus")
    }
    
    /**
     * A failed update gives UNKNOWN rather than REQUIRED, unless UMP still allows requests.
     */
    private fun onConsentInfoUpdateFailed(error: FormError) {
        AdSpaceLog.e("CMPManager: Consent info update failed: ${error.message}")
        // Keep OBTAINED if ads could already be requested, otherwise status is unknown
        consentStatus = if (lastKnownCanRequestAds) {
            ConsentStatus.OBTAINED
        } else {
            ConsentStatus.UNKNOWN
        }
    }
    
    /**
     * isConsentGathered is set before the callbacks run, so a callback calling canShowAds()
     * already sees the result.
     */
    private fun completeConsentFlow() {
        isConsentGathered = true
        isConsentFlowInProgress.set(false)
        
        // Execute all pending callbacks
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        
        // A throwing callback is logged and the rest still run.
        callbacks.forEach { callback ->
            try {
                callback?.invoke()
            } catch (t: Throwable) {
                AdSpaceLog.e(t, "CMPManager: Callback invocation failed")
            }
        }
    }
}
