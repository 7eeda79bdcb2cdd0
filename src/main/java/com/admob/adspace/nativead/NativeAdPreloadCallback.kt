/*
 * Callback reporting a space's preload outcome: item count or error.
 */
package com.admob.adspace.nativead

interface NativeAdPreloadCallback {
    fun onPreloadSuccess(space: String, count: Int)
    fun onPreloadFailed(space: String, error: NativeAdError)
}
