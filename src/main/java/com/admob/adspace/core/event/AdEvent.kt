package com.admob.adspace.core.event

import com.google.android.libraries.ads.mobile.sdk.initialization.AdapterStatus

/**
 * Represents a discrete lifecycle or interaction event that occurred for an ad.
 *
 * All events share a [space] identifier so you can filter by placement.
 * Additional per-type fields (e.g. [AdEvent.Loaded.adUnitId]) provide relevant context.
 */
sealed class AdEvent {
    /** The placement identifier for this event. */
    abstract val space: String

    /** The epoch millisecond timestamp of when this event was generated. */
    abstract val timestamp: Long

    /**
     * Emitted when an ad has successfully loaded and is ready to be rendered.
     */
    data class Loaded(
        override val space: String,
        val adUnitId: String,
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent()

    /**
     * Emitted when an ad fails to load.
     *
     * @param errorCode Code describing why the load failed.
     * @param errorMessage Message describing why the load failed.
     */
    data class Failed(
        override val space: String,
        val adUnitId: String,
        val errorCode: Int,
        val errorMessage: String,
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent()

    /**
     * Emitted when an ad is displayed on the user's screen.
     */
    data class Impression(
        override val space: String,
        val adUnitId: String,
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent()

    /**
     * Emitted when a user interacts with the ad (e.g., taps its call-to-action).
     */
    data class Clicked(
        override val space: String,
        val adUnitId: String,
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent()

    /**
     * Emitted when revenue is reported for the ad.
     */
    data class Paid(
        override val space: String,
        val adUnitId: String,
        val revenue: Double,
        val currencyCode: String,
        val precision: Int,
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent()

    /**
     * Emitted when a configuration error is detected.
     */
    data class ConfigError(
        override val space: String = "",
        val errorMessage: String,
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent()

    /**
     * Emitted when the Mobile Ads SDK completes its adapter initialization process.
     */
    data class AdapterInitializationComplete(
        val adapterStatusMap: Map<String, AdapterStatus>,
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent() {
        /**
         * Adapter initialization is SDK-wide rather than per placement, so space is fixed to an
         * empty string and declared in the body instead of the constructor. Callers cannot set it,
         * and because it sits outside the primary constructor it is left out of the generated
         * equals, hashCode, toString and copy. Two events with the same status map and timestamp
         * compare equal. A filter on space matches these events only when it looks for the empty
         * string.
         */
        override val space: String = ""
    }

    /**
     * Emitted when an individual adapter fails initialization.
     */
    data class AdapterInitializationFailed(
        val adapterName: String,
        val reason: String,
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent() {
        /**
         * As with initialization complete, an adapter failure has no placement, so space is always
         * empty and cannot be passed in. Equality and copy depend only on adapterName, reason and
         * timestamp.
         */
        override val space: String = ""
    }

    /**
     * Emitted when an ad is collapsed.
     */
    data class Collapsed(
        override val space: String,
        val position: String,
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent()

    /**
     * Emitted when a user earns a reward from an ad.
     */
    data class UserEarnedReward(
        override val space: String,
        val rewardType: String,
        val rewardAmount: Int,
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent()

    /**
     * Emitted when an ad is dismissed.
     */
    data class Dismissed(
        override val space: String,
        val adUnitId: String = "",
        override val timestamp: Long = System.currentTimeMillis()
    ) : AdEvent()
}
