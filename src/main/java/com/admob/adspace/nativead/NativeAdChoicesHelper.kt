/*
 * Maps a text config value to an AdChoicesPlacement, so the corner where the AdChoices icon
 * appears can be set from configuration.
 */
package com.admob.adspace.nativead

import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesPlacement

/**
 * Maps config string to [AdChoicesPlacement] enum.
 */
internal object NativeAdChoicesHelper {

    fun toPlacement(configValue: String): AdChoicesPlacement {
        // Matching is exact and case-sensitive, and any unknown value falls back to TOP_RIGHT, so
        // "Top_Left" yields TOP_RIGHT.
        return when (configValue) {
            "top_left" -> AdChoicesPlacement.TOP_LEFT
            "bottom_left" -> AdChoicesPlacement.BOTTOM_LEFT
            "bottom_right" -> AdChoicesPlacement.BOTTOM_RIGHT
            else -> AdChoicesPlacement.TOP_RIGHT
        }
    }
}
