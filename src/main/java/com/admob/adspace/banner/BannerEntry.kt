/*
 * Records a cached AdView with its creation time and collapsible settings.
 */
package com.admob.adspace.banner

import com.google.android.libraries.ads.mobile.sdk.banner.AdView

data class BannerEntry(
    val adView: AdView,
    val timestamp: Long,
    val space: String,
    val isCollapsible: Boolean = false,
    val collapsiblePosition: CollapsiblePosition? = null
) {
    /**
     * True while fewer than ttl milliseconds have passed since timestamp.
     */
    fun isValid(ttl: Long): Boolean {
        return System.currentTimeMillis() - timestamp < ttl
    }
}
