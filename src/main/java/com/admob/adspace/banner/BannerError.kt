/*
 * Flattens an SDK load failure into code, message and ad unit fields for callbacks.
 */
package com.admob.adspace.banner

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

data class BannerError(
    val code: Int,
    val message: String,
    val adUnitId: String
) {
    companion object {
        /**
         * code is the enum ordinal, and adUnitId is left empty here.
         */
        fun fromLoadAdError(loadAdError: LoadAdError): BannerError {
            return BannerError(
                code = loadAdError.code.ordinal,
                message = loadAdError.message,
                adUnitId = ""
            )
        }
    }
}
