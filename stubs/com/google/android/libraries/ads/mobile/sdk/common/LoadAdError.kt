// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.common

class LoadAdError(val code: ErrorCode, val message: String) {
    /** Declared so that ordinal equals value. */
    enum class ErrorCode(val value: Int) {
        INTERNAL_ERROR(0),
        INVALID_REQUEST(1),
    }

    override fun toString(): String = "LoadAdError(code=$code, message=$message)"
}
