/*
 * Paid-event revenue: micros amount, currency code, and precision type.
 */
package com.admob.adspace.nativead

data class NativeAdRevenue(
    val valueMicros: Long,
    val currencyCode: String,
    val precisionType: Int
)
