/*
 * Runs one app-open space as the resume ad. registerAndLoad records the space, switches
 * AdSpaceSDK's resume mode to OPEN_ADS and starts a load through OpenLoader; unregister clears the
 * space and returns the mode to NONE. On each onAppResume the manager checks registration, then a
 * one-shot skip flag, then the space's config and the loader's state. Only then does it put up the
 * welcome-back dialog and ask OpenLoader to show the ad. Failure, dismissal and leaving the app
 * all lead to one guarded finish step, which closes the dialog, loads the next ad and completes
 * the caller's listener.
 */
package com.admob.adspace.open

import android.app.Activity
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.banner.AdRevenue
import com.admob.adspace.core.IResumeAdManager
import com.admob.adspace.core.OnShowAdCompleteListener
import com.admob.adspace.core.logging.AdSpaceLog
import com.admob.adspace.ui.dialogs.DialogWelcomeBackAds
import java.util.concurrent.atomic.AtomicBoolean

/**
 * App-open resume ad manager, the twin of SpaceInterstitialResume: registers a space, loads its
 * app open ad through OpenLoader and, when the app comes back to the foreground, shows the
 * welcome-back dialog and the ad.
 */
object SpaceOpenResume : IResumeAdManager {

    /**
     * The registered space. While it is null, onAppResume only completes the listener.
     */
    private var spaceName: String? = null

    /**
     * Cleared only by a resume that gets past the registration check, so a skip requested while
     * nothing is registered carries over to the first registered resume.
     */
    private var skipNextShow: Boolean = false

    /**
     * Kept so that a later show, finish or unregister can dismiss the dialog that is currently
     * open.
     */
    private var welcomeBackDialog: DialogWelcomeBackAds? = null

    // Registration state, set and cleared together with spaceName
    private var isInitialized: Boolean = false

    /**
     * callback is used when it is an OpenCallback.
     */
    override fun registerAndLoad(space: String, callback: Any?) {
        AdSpaceLog.d("SpaceOpenResume: Registering and loading for space: $space")
        // A callback of any other type becomes null, and the load still runs, only without anyone
        // hearing its result.
        val openCallback = callback as? OpenCallback
        // Nothing is registered on this path; the failure is reported with code -1 and an empty
        // third field.
        if (!isSDKInitialized()) {
            openCallback?.onFailed(space, OpenError(-1, "AdSpaceSDK not initialized", ""))
            return
        }
        AdSpaceSDK.setResumeMode(AdSpaceSDK.ResumeMode.OPEN_ADS, space)
        spaceName = space
        isInitialized = true
        OpenLoader.load(space, openCallback)
    }

    override fun unregister() {
        AdSpaceLog.d("SpaceOpenResume: Unregistering from resume mode")
        welcomeBackDialog?.dismiss()
        welcomeBackDialog = null
        AdSpaceSDK.setResumeMode(AdSpaceSDK.ResumeMode.NONE, "")
        spaceName = null
        isInitialized = false
    }

    /**
     * onComplete runs exactly once, whether or not an ad is shown.
     */
    override fun onAppResume(activity: Activity, onComplete: OnShowAdCompleteListener) {
        val space = spaceName
        AdSpaceLog.d("SpaceOpenResume: App resume, space: $space, skipNextShow: $skipNextShow")
        if (!isInitialized || space == null) {
            onComplete.onShowAdComplete()
            return
        }
        if (skipNextShow) {
            // One-shot, like SpaceInterstitialResume's flag
            skipNextShow = false
            onComplete.onShowAdComplete()
            return
        }
        // A space needs a config entry, the enabled flag, and an ad that OpenLoader reports as
        // both loaded and ready; failing any of these completes at once with no dialog.
        if (!checkSpaceConfig(space) || !isLoaded(space) || !isReady(space)) {
            AdSpaceLog.d("SpaceOpenResume: Space disabled or ad not ready: $space, skip")
            onComplete.onShowAdComplete()
            return
        }

        showWelcomeBackDialog(activity)
        // Several closing callbacks can arrive for one show; compareAndSet lets only the first one
        // run the body of finish.
        val completed = AtomicBoolean(false)
        val finish = {
            if (completed.compareAndSet(false, true)) {
                welcomeBackDialog?.dismissWithDelay(500)
                // The closing dialog is not kept, so it holds on to no activity
                welcomeBackDialog = null
                // The next resume ad loads once this one is done
                OpenLoader.load(space)
                onComplete.onShowAdComplete()
            }
        }
        // onLoaded, onImpression, onClicked and onPaid do nothing here. onComplete is reached only
        // through onFailed, onDismissed or onAdLeftApplication.
        OpenLoader.show(space, activity, object : OpenCallback {
            override fun onLoaded(space: String) {}
            override fun onFailed(space: String, error: OpenError) = finish()
            override fun onImpression(space: String) {}
            override fun onClicked(space: String) {}
            override fun onPaid(space: String, revenue: AdRevenue) {}
            override fun onDismissed(space: String) = finish()
            override fun onAdLeftApplication(space: String) = finish()
        })
    }

    /**
     * Only sets the flag; the next registered onAppResume consumes it.
     */
    override fun skipNextShow() {
        AdSpaceLog.d("SpaceOpenResume: Skip next show")
        skipNextShow = true
    }

    override fun isLoaded(space: String): Boolean = OpenLoader.isLoaded(space)

    override fun isReady(space: String): Boolean = OpenLoader.isReady(space)

    override fun clearCache(space: String) = OpenLoader.clearCache(space)

    override fun getSpaceName(): String? = spaceName

    override fun getResumeMode(): AdSpaceSDK.ResumeMode = AdSpaceSDK.ResumeMode.OPEN_ADS

    /**
     * The previous dialog is dismissed before it is replaced, so only one is tracked. The button
     * handler only logs.
     */
    private fun showWelcomeBackDialog(activity: Activity) {
        welcomeBackDialog?.dismiss()
        welcomeBackDialog = DialogWelcomeBackAds(activity) {
            AdSpaceLog.d("SpaceOpenResume: Welcome back dialog goto app clicked")
        }
        welcomeBackDialog?.show()
    }

    private fun checkSpaceConfig(space: String): Boolean {
        val configManager = AdSpaceSDK.configManager
        return configManager.getSpaceConfig(space) != null && configManager.isSpaceEnabled(space)
    }

    /**
     * Reading configManager serves as the probe: any exception from that getter counts as not
     * initialized.
     */
    private fun isSDKInitialized(): Boolean = try {
        AdSpaceSDK.configManager
        true
    } catch (e: Exception) {
        AdSpaceLog.e("SpaceOpenResume: AdSpaceSDK not initialized: ${e.message}")
        false
    }
}
