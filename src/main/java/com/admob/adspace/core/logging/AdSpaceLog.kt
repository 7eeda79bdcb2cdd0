package com.admob.adspace.core.logging

import timber.log.Timber

/**
 * SDK log, written through Timber; AdSpaceSDK plants a debug tree when debug is on.
 */
object AdSpaceLog {
    fun d(message: String) = Timber.d(message)

    fun i(message: String) = Timber.i(message)

    fun w(message: String) = Timber.w(message)

    fun w(t: Throwable, message: String) = Timber.w(t, message)

    fun e(message: String) = Timber.e(message)

    fun e(t: Throwable, message: String) = Timber.e(t, message)
}
