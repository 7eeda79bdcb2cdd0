/*
 * Reports an ad's load, failure, impression, click, revenue, dismissal and leave-app events, each
 * tagged with its space string.
 */
package com.admob.adspace.open

import com.admob.adspace.banner.AdRevenue

interface OpenCallback {
    fun onLoaded(space: String)
    fun onFailed(space: String, error: OpenError)
    fun onImpression(space: String)
    fun onClicked(space: String)
    fun onPaid(space: String, revenue: AdRevenue)
    fun onDismissed(space: String)
    fun onAdLeftApplication(space: String)
}
