// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.initialization

class AdapterStatus(
    val initializationState: InitializationState,
    val description: String,
    val latency: Int,
) {
    enum class InitializationState { NOT_READY, READY }

    override fun toString(): String =
        "AdapterStatus(state=$initializationState, latency=$latency, description=$description)"
}
