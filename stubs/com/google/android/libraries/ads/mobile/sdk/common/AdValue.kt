// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.common

class AdValue(
    val valueMicros: Long,
    val currencyCode: String,
    val precisionType: PrecisionType,
) {
    enum class PrecisionType { UNKNOWN, ESTIMATED, PUBLISHER_PROVIDED, PRECISE }

    override fun toString(): String = "AdValue($valueMicros $currencyCode, $precisionType)"
}
