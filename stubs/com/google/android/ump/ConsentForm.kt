// Stand-in for UMP's ConsentForm: only the dismissal listener type used by
// UserMessagingPlatform.loadAndShowConsentFormIfRequired and showPrivacyOptionsForm.
package com.google.android.ump

interface ConsentForm {

    fun interface OnConsentFormDismissedListener {
        /** [formError] is null when the form was dismissed (or not needed) without error. */
        fun onConsentFormDismissed(formError: FormError?)
    }
}
