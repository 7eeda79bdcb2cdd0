// Stand-in for UMP's ConsentRequestParameters: the optional debug settings passed to
// ConsentInformation.requestConsentInfoUpdate (the under-age tag is accepted and ignored).
package com.google.android.ump

class ConsentRequestParameters private constructor(
    internal val consentDebugSettings: ConsentDebugSettings?
) {

    class Builder {
        private var consentDebugSettings: ConsentDebugSettings? = null

        fun setTagForUnderAgeOfConsent(tag: Boolean): Builder = this

        fun setConsentDebugSettings(settings: ConsentDebugSettings?): Builder =
            apply { consentDebugSettings = settings }

        fun build(): ConsentRequestParameters = ConsentRequestParameters(consentDebugSettings)
    }
}
