// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.rewarded

class RewardItem(val type: String, val amount: Int) {
    override fun toString(): String = "RewardItem(type=$type, amount=$amount)"
}
