/*
 * Runs blocks on the main or IO dispatcher, optionally after a delay, through one shared scope
 * that lives as long as the process; callers get no handle to cancel them.
 */
package com.admob.adspace.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object AdSpaceThreadDispatcher {

    /**
     * SupervisorJob keeps one failing block from cancelling the scope or the blocks still running.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val ioDispatcher = Dispatchers.IO

    fun postToMain(block: () -> Unit) {
        mainScope.launch {
            block()
        }
    }

    fun postToIO(block: () -> Unit) {
        mainScope.launch(ioDispatcher) {
            block()
        }
    }

    fun postToMainDelayed(delayMs: Long, block: () -> Unit) {
        mainScope.launch {
            delay(delayMs)
            block()
        }
    }

}
