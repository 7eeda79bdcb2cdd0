/*
 * Models an ad space's lifecycle as sealed states. The helper checks let callers allow a load only
 * from Idle or Failed and a show only from Loaded.
 */
package com.admob.adspace.core

sealed class AdSpaceState {
    data object Idle : AdSpaceState()

    data class Loading(
        val currentAdUnitId: String,
        val attemptNumber: Int = 1
    ) : AdSpaceState()

    data class Loaded(
        val adUnitId: String,
        val loadTime: Long = System.currentTimeMillis()
    ) : AdSpaceState()

    data class Showing(
        val adUnitId: String,
        val showTime: Long = System.currentTimeMillis()
    ) : AdSpaceState()

    data class Failed(
        val adUnitId: String,
        val errorCode: Int,
        val errorMessage: String,
        val attemptNumber: Int = 1
    ) : AdSpaceState()

    data object Destroyed : AdSpaceState()

    /**
     * Set when each instance is built. Idle and Destroyed are single objects, so their value is
     * fixed at first use, and data-class equality ignores it.
     */
    val timestamp: Long = System.currentTimeMillis()

    fun canLoad(): Boolean = this is Idle || this is Failed
    fun canShow(): Boolean = this is Loaded
    fun isTerminal(): Boolean = this is Destroyed
}
