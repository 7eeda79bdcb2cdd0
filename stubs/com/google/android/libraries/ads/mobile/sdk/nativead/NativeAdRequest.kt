// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.nativead

import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesPlacement
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions

class NativeAdRequest private constructor(
    val adUnitId: String,
    val nativeAdTypes: List<NativeAd.NativeAdType>,
    val videoOptions: VideoOptions?,
    val adChoicesPlacement: AdChoicesPlacement?,
    val mediaAspectRatio: NativeAd.NativeMediaAspectRatio?,
) {
    class Builder(private val adUnitId: String, private val nativeAdTypes: List<NativeAd.NativeAdType>) {
        private var videoOptions: VideoOptions? = null
        private var adChoicesPlacement: AdChoicesPlacement? = null
        private var mediaAspectRatio: NativeAd.NativeMediaAspectRatio? = null

        fun setVideoOptions(videoOptions: VideoOptions): Builder = apply { this.videoOptions = videoOptions }

        fun setAdChoicesPlacement(adChoicesPlacement: AdChoicesPlacement): Builder =
            apply { this.adChoicesPlacement = adChoicesPlacement }

        fun setMediaAspectRatio(mediaAspectRatio: NativeAd.NativeMediaAspectRatio): Builder =
            apply { this.mediaAspectRatio = mediaAspectRatio }

        fun build(): NativeAdRequest =
            NativeAdRequest(adUnitId, nativeAdTypes.toList(), videoOptions, adChoicesPlacement, mediaAspectRatio)
    }
}
