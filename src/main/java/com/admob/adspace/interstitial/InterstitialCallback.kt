package com.admob.adspace.interstitial

import com.admob.adspace.banner.AdRevenue

/**
 * Callback interface for SpaceInterstitial events.
 *
 * Callbacks delivered by the interstitial loader are dispatched on the Android main
 * thread via AdSpaceThreadDispatcher.
 */
abstract class InterstitialCallback {

    /**
     * Called when the interstitial ad is loaded and ready to show.
     *
     * @param space The space identifier that loaded successfully.
     */
    open fun onLoaded(space: String) {}

    /**
     * Called when the interstitial ad fails to load.
     *
     * @param space The space identifier that failed.
     * @param error The typed [InterstitialError] describing the failure.
     */
    open fun onFailed(space: String, error: InterstitialError) {}

    /**
     * Called when the interstitial ad records an impression.
     *
     * @param space The space identifier.
     */
    open fun onImpression(space: String) {}

    /**
     * Called when the interstitial ad is clicked by the user.
     *
     * @param space The space identifier.
     */
    open fun onClicked(space: String) {}

    /**
     * Called when the interstitial ad fires an onPaid event.
     *
     * @param space The space identifier.
     * @param revenue The [AdRevenue] payload.
     */
    open fun onPaid(space: String, revenue: AdRevenue) {}

    /**
     * Called when the interstitial ad content is dismissed and closes.
     *
     * @param space The space identifier.
     */
    open fun onDismissed(space: String) {}

    /**
     * Called when the interstitial ad leads the user out of the application.
     *
     * @param space The space identifier.
     */
    open fun onAdLeftApplication(space: String) {}
}
