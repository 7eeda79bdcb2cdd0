// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.common

class VideoOptions private constructor(val startMuted: Boolean) {
    class Builder {
        private var startMuted = true

        fun setStartMuted(startMuted: Boolean): Builder = apply { this.startMuted = startMuted }

        fun build(): VideoOptions = VideoOptions(startMuted)
    }
}
