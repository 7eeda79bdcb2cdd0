/*
 * Carries a failure's numeric code, message and ad unit id together.
 */
package com.admob.adspace.rewarded

data class RewardedError(
    val code: Int,
    val message: String,
    val adUnitId: String
)
