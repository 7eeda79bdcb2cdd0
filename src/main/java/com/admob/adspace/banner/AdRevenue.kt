/*
 * Converts an SDK AdValue into plain revenue figures for callbacks.
 */
package com.admob.adspace.banner

import com.google.android.libraries.ads.mobile.sdk.common.AdValue

data class AdRevenue(
    val value: Double,
    val currencyCode: String,
    val precision: Int
) {
    companion object {
        /**
         * Divides micros by one million, so 2,500,000 becomes 2.5; precision is stored as the enum
         * ordinal.
         */
        fun fromAdValue(adValue: AdValue): AdRevenue {
            return AdRevenue(
                value = adValue.valueMicros / 1_000_000.0,
                currencyCode = adValue.currencyCode,
                precision = adValue.precisionType.ordinal
            )
        }
    }
}
