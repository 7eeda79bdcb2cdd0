/*
 * Runs banner work on the main thread. postToMain runs the work at once when already on the main
 * looper and otherwise queues it, while postDelayedToMain always queues it.
 */
package com.admob.adspace.banner

import android.os.Handler
import android.os.Looper

internal object BannerThreadDispatcher {
    private val mainHandler = Handler(Looper.getMainLooper())
    
    fun postToMain(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }
    
    fun postDelayedToMain(runnable: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(runnable, delayMillis)
    }
}
