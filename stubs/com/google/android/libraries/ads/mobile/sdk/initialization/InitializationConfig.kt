// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.initialization

import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration

class InitializationConfig private constructor(
    val applicationId: String,
    val requestConfiguration: RequestConfiguration?,
) {
    class Builder(private val applicationId: String) {
        private var requestConfiguration: RequestConfiguration? = null

        fun setRequestConfiguration(requestConfiguration: RequestConfiguration): Builder =
            apply { this.requestConfiguration = requestConfiguration }

        fun build(): InitializationConfig = InitializationConfig(applicationId, requestConfiguration)
    }
}
