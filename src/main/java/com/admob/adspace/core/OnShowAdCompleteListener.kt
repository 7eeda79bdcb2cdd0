/*
 * A single-method callback, so Kotlin callers can pass a lambda for show completion.
 */
package com.admob.adspace.core

fun interface OnShowAdCompleteListener {
    fun onShowAdComplete()
}
