/*
 * Keeps at most one loaded banner AdView per space name in a thread-safe map for reuse. get
 * returns an entry only while it passes isValid. Stale entries are evicted on read. remove and
 * clear destroy the AdViews they drop, so a caller must not keep using a view after removing or
 * clearing it.
 */
package com.admob.adspace.banner

import com.admob.adspace.core.logging.AdSpaceLog
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import java.util.concurrent.ConcurrentHashMap

object BannerCache {
    
    private val cache = ConcurrentHashMap<String, BannerEntry>()
    /**
     * One hour in milliseconds.
     */
    private const val DEFAULT_TTL = 3600000L
    
    fun get(space: String): BannerEntry? {
        val entry = cache[space]
        if (entry == null) {
            AdSpaceLog.d("BannerCache: Cache miss for space: $space")
            return null
        }
        
        if (isValid(entry)) {
            AdSpaceLog.d("BannerCache: Cache hit for space: $space")
            return entry
        }
        
        AdSpaceLog.d("BannerCache: Cache expired for space: $space")
        // Goes through remove so the expired AdView is destroyed, not just dropped.
        remove(space)
        return null
    }
    
    fun put(space: String, entry: BannerEntry) {
        // Replaces any previous entry for the space without destroying its AdView.
        cache[space] = entry
        AdSpaceLog.d("BannerCache: Cached banner for space: $space")
    }
    
    fun remove(space: String) {
        val entry = cache.remove(space)
        if (entry != null) {
            cleanupAdView(entry.adView)
            AdSpaceLog.d("BannerCache: Removed cache for space: $space")
        }
    }
    
    fun clear() {
        cache.values.forEach { cleanupAdView(it.adView) }
        cache.clear()
        AdSpaceLog.d("BannerCache: Cleared all cache")
    }
    
    // An entry is reusable only within the TTL and while its AdView is still attached or visible
    fun isValid(entry: BannerEntry): Boolean {
        if (!entry.isValid(DEFAULT_TTL)) return false
        val adView = entry.adView
        return adView.parent != null || adView.isShown
    }
    
    private fun cleanupAdView(adView: AdView) {
        // Destroy failures are logged and swallowed so clear still reaches the remaining entries.
        try {
            adView.destroy()
            AdSpaceLog.d("BannerCache: Cleaned up AdView")
        } catch (e: Exception) {
            AdSpaceLog.e(e, "BannerCache: Failed to cleanup AdView")
        }
    }
    
    fun size(): Int {
        return cache.size
    }
    
    fun getSpaces(): List<String> {
        return cache.keys.toList()
    }
}
