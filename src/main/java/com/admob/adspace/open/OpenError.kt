/*
 * Carries a failure's numeric code, its message and the ad unit ID involved.
 */
package com.admob.adspace.open

data class OpenError(val code: Int, val message: String, val adUnitId: String)
