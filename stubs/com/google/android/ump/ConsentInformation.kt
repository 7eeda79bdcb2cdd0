// Stand-in for UMP's ConsentInformation. Consent is required only when the request's debug
// settings force the EEA geography and no consent was given yet; otherwise it is not required.
// Callbacks are posted to the main looper, so they run after the call returns.
package com.google.android.ump

import android.app.Activity
import android.os.Handler
import android.os.Looper

class ConsentInformation internal constructor() {

    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    private val lock = Any()
    private var status = STATUS_UNKNOWN
    private var privacyStatus = PrivacyOptionsRequirementStatus.UNKNOWN

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = synchronized(lock) { privacyStatus }

    fun canRequestAds(): Boolean = synchronized(lock) {
        status == STATUS_OBTAINED || status == STATUS_NOT_REQUIRED
    }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        val activityGone = activity.isFinishing || activity.isDestroyed
        val eea = params.consentDebugSettings?.debugGeography ==
            ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
        Handler(Looper.getMainLooper()).post {
            if (activityGone) {
                onFailure.onConsentInfoUpdateFailure(
                    FormError(ERROR_INVALID_OPERATION, "Activity is finishing or destroyed")
                )
                return@post
            }
            synchronized(lock) {
                if (eea) {
                    if (status != STATUS_OBTAINED) status = STATUS_REQUIRED
                    privacyStatus = PrivacyOptionsRequirementStatus.REQUIRED
                } else {
                    status = STATUS_NOT_REQUIRED
                    privacyStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED
                }
            }
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }

    /** Shows the consent form if needed; the form is always taken as accepted. Main thread. */
    internal fun loadAndShowFormIfRequired(activity: Activity): FormError? = synchronized(lock) {
        when {
            status != STATUS_REQUIRED -> null
            activity.isFinishing || activity.isDestroyed ->
                FormError(ERROR_INVALID_OPERATION, "Activity is finishing or destroyed")
            else -> {
                status = STATUS_OBTAINED
                null
            }
        }
    }

    /** Shows and dismisses the privacy options form; consent stays as it is. Main thread. */
    internal fun showPrivacyForm(activity: Activity): FormError? = synchronized(lock) {
        when {
            privacyStatus != PrivacyOptionsRequirementStatus.REQUIRED ->
                FormError(ERROR_INVALID_OPERATION, "Privacy options form is not required")
            activity.isFinishing || activity.isDestroyed ->
                FormError(ERROR_INVALID_OPERATION, "Activity is finishing or destroyed")
            else -> null
        }
    }

    private companion object {
        // Conventional consent status values, kept private as the project does not read them.
        const val STATUS_UNKNOWN = 0
        const val STATUS_NOT_REQUIRED = 1
        const val STATUS_REQUIRED = 2
        const val STATUS_OBTAINED = 3

        const val ERROR_INVALID_OPERATION = 3
    }
}
