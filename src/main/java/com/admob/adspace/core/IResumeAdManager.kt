/*
 * Declares how a resume ad manager registers and loads a named space, reacts to app resume with a
 * completion callback, and can skip its next show.
 */
package com.admob.adspace.core

import android.app.Activity
import com.admob.adspace.AdSpaceSDK

interface IResumeAdManager {

    fun registerAndLoad(space: String, callback: Any? = null)

    fun onAppResume(activity: Activity, onComplete: OnShowAdCompleteListener)

    fun skipNextShow()

    fun unregister()

    fun isReady(space: String): Boolean

    fun isLoaded(space: String): Boolean

    fun clearCache(space: String)

    fun getSpaceName(): String?

    fun getResumeMode(): AdSpaceSDK.ResumeMode
}
