// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.common

/** Never handed out by the stand-in (its media has no video); kept so callers compile. */
class VideoController {
    private var callbacks: VideoLifecycleCallbacks? = null

    fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks?) {
        this.callbacks = callbacks
    }

    interface VideoLifecycleCallbacks {
        fun onVideoStart() {}

        fun onVideoPlay() {}

        fun onVideoPause() {}

        fun onVideoEnd() {}

        fun onVideoMute(isMuted: Boolean) {}
    }
}
