/*
 * Sets up an ad library once from an Application and then coordinates consent, ad-type switches
 * and "resume" ads shown when the app returns to the foreground. initialize builds the event bus,
 * AdMob manager, config manager (with Firebase Remote Config when available) and consent manager,
 * starts config and consent setup on IO coroutines, and registers activity and process lifecycle
 * observers. The first resumed activity may start the consent flow automatically, and the AdMob
 * SDK is started only from a consent result that allows ad requests. Each return to the foreground
 * runs handleResumeAds, which is guarded by a busy flag, a cooldown and an ignore list. Most
 * public methods throw until initialize has finished.
 */
package com.admob.adspace

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.admob.adspace.admob.AdMobManagerImpl
import com.admob.adspace.cmp.CMPManager
import com.admob.adspace.cmp.CMPManagerImpl
import com.admob.adspace.config.AdsType
import com.admob.adspace.config.AdsTypeAdapter
import com.admob.adspace.config.ConfigManager
import com.admob.adspace.config.ConfigManagerImpl
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.event.AdEventListener
import com.admob.adspace.core.event.EventBus
import com.admob.adspace.core.logging.AdSpaceLog
import com.admob.adspace.interstitial.SpaceInterstitialResume
import com.admob.adspace.open.SpaceOpenResume
import com.google.android.libraries.ads.mobile.sdk.common.AdActivity
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber
import java.lang.ref.WeakReference

object AdSpaceSDK {

    /**
     * Chooses which resume handler handleResumeAds calls; NONE shows nothing and clears the busy
     * flag at once.
     */
    enum class ResumeMode {
        NONE, OPEN_ADS, INTERSTITIAL
    }

    /**
     * These public values are overwritten from sdkConfig by initialize; appId is later passed to
     * the AdMob manager when the ads SDK starts.
     */
    var isDebug = false
    var minInterval: Long = 30
    var appId = ""
    /**
     * Becomes true only after every manager is built and both lifecycle observers are registered.
     */
    private var isInitialized = false

    /**
     * Blocks a second initialize while one is running; it is reset in the finally block, so a run
     * that throws before isInitialized is set can be retried.
     */
    private var isInitializing = false

    /**
     * Assigned in initialize; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var eventBus: EventBus
    internal lateinit var configManager: ConfigManager
    internal lateinit var cmpManager: CMPManager


    /**
     * Kept so that setAdCallback can unsubscribe the previous listener before subscribing a new
     * one.
     */
    private var globalAdCallback: AdEventListener? = null

    /**
     * Receives canRequestAds after every consent flow, whether it was started automatically or
     * manually.
     */
    private var consentFlowCompletedCallback: ((Boolean) -> Unit)? = null


    /**
     * cmpShown is set only when the automatic flow completes; checkCmpShown makes the auto-consent
     * check run on the first resumed activity only.
     */
    internal var cmpShown = false
    internal var checkCmpShown = false
    /**
     * Guards isConsentFlowPending, so an automatic and a manual request cannot both start a
     * consent flow.
     */
    private val consentFlowLock = Any()
    private var isConsentFlowPending = false


    /**
     * Matched by exact class in shouldIgnoreAdResume; AdActivity is added during initialize.
     */
    private val ignoreAdResumeActivities = mutableSetOf<Class<out Activity>>()
    private val knownAdActivityClasses = mutableSetOf<Class<out Activity>>()
    private var appPackageName = ""
    private val allowedPackages = mutableSetOf<String>()


    /**
     * Set before the ad show is posted and cleared only by a completion callback, the NONE branch
     * or a caught exception, so foreground events arriving while an ad is showing are skipped.
     */
    private var isHandlingResume = false
    // Set once the app has gone to the background, so the cold start shows no resume ad
    private var wasInBackground = false
    /**
     * Starts at 0, so the first call always passes the cooldown check.
     */
    private var lastResumeHandlerTime = 0L
    // Minimum time in milliseconds between two resume handling runs
    private val resumeHandlerCooldown = 1000L

    /**
     * Null until initialize runs; getTestDevices turns null into an empty list.
     */
    private var testDevices: List<String>? = null


    /**
     * Every listed type starts enabled, and isAdTypeEnabled treats a type missing from this map as
     * enabled.
     */
    private val adTypeEnabled = mutableMapOf<AdsType, Boolean>(
        AdsType.BANNER to true,
        AdsType.NATIVE to true,
        AdsType.INTERSTITIAL to true,
        AdsType.REWARD to true,
        AdsType.REWARD_INTER to true,
        AdsType.OPEN_APP to true
    )

    /**
     * When true, isAdTypeEnabled returns false for every type, whatever the map or the global flag
     * says.
     */
    private var isPremiumUser: Boolean = false

    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * A WeakReference, so tracking an activity does not keep it from being garbage collected.
     */
    internal var currentActivity: WeakReference<Activity>? = null


    /**
     * The Job is a plain Job rather than a SupervisorJob, so an uncaught exception in any child
     * launched here cancels the whole scope.
     */
    private val sdkScope = CoroutineScope(Dispatchers.Main + Job())

    internal lateinit var adMobManager: AdMobManagerImpl

    internal var activeResumeMode = ResumeMode.NONE

    internal var resumeSpace: String? = null


    /**
     * Synchronized so that two concurrent calls cannot both pass the flag check below.
     */
    @Synchronized
    fun initialize(context: Context, sdkConfig: AdSpaceSDKConfig = AdSpaceSDKConfig()) {
        if (isInitialized || isInitializing) {
            AdSpaceLog.w("AdSpaceSDK: initialize() ignored because SDK is already initialized or initializing")
            return
        }
        // Checked before isInitializing is set, so a failing require leaves no state to reset.
        require(context is Application) {
            "AdSpaceSDK.initialize requires Application context. Pass your Application instance instead of an Activity or other Context."
        }
        isInitializing = true

        try {
            context.let { app ->
                if (sdkConfig.debug && Timber.treeCount == 0) {
                    Timber.plant(object : Timber.DebugTree() {})
                }

                AdSpaceLog.d("AdSpaceSDK: Initializing")

                testDevices = sdkConfig.testDevices
                isDebug = sdkConfig.debug
                minInterval = sdkConfig.minInterval
                appId = sdkConfig.appId

                appPackageName = context.packageName
                AdSpaceLog.d("App package name: $appPackageName")

                eventBus = EventBus()
                adMobManager = AdMobManagerImpl(eventBus)

                // Firebase.remoteConfig throws IllegalStateException when no default FirebaseApp
                // exists; the config manager then receives null and works from local config.
                val remoteConfig = try {
                    Firebase.remoteConfig
                } catch (e: IllegalStateException) {
                    AdSpaceLog.w("Firebase not available, using local config only")
                    null
                }

                val moshi = buildMoshi()

                configManager = ConfigManagerImpl(context, moshi, eventBus, remoteConfig)

                val consentInfo = UserMessagingPlatform.getConsentInformation(context)
                cmpManager = CMPManagerImpl(consentInfo)

                // The two launches run config setup and consent setup concurrently, and initialize
                // returns before either one finishes.
                sdkScope.launch(Dispatchers.IO) {
                    initializeAsync()
                }

                sdkScope.launch(Dispatchers.IO) {
                    initializeAsyncWithContext(context)
                }

                // Registered after the managers are built, because the callbacks read
                // configManager and cmpManager.
                lifecycleCallbacks = createActivityCallbacks(app)
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks)

                // LifecycleRegistry requires addObserver to be called on the main thread, so
                // initialize must run there.
                ProcessLifecycleOwner.get().lifecycle.addObserver(createProcessObserver())

                // Set before setIgnoreAdResume below, because that call goes through
                // checkInitialized and would throw otherwise.
                isInitialized = true
                AdSpaceLog.d("AdSpaceSDK: Initialization complete (async operations running in background)")

                // AdActivity is the ads SDK's own full-screen activity, so coming back from a
                // shown ad does not trigger another resume ad.
                setIgnoreAdResume(AdActivity::class.java)
            }
        } finally {
            isInitializing = false
        }
    }


    /**
     * Checks, in order, the busy flag, the cooldown and the ignore list. The timestamp is updated
     * only after all three pass, so skipped calls do not extend the cooldown. Example: a pass at
     * 5000 ms followed by a call at 5600 ms gives 600 < 1000, so the second call is skipped.
     */
    internal fun handleResumeAds(activity: Activity) {
        val currentTime = System.currentTimeMillis()
        val timeSinceLastCall = currentTime - lastResumeHandlerTime

        AdSpaceLog.d("AdSpaceSDK: Handling resume ads, active mode: $activeResumeMode, space: $resumeSpace, activity: ${activity.javaClass.name}, timeSinceLast: ${timeSinceLastCall}ms, isHandling: $isHandlingResume")

        if (isHandlingResume) {
            AdSpaceLog.d("AdSpaceSDK: Already handling resume, skip")
            return
        }

        if (timeSinceLastCall < resumeHandlerCooldown) {
            AdSpaceLog.d("AdSpaceSDK: Resume handler cooldown active (${timeSinceLastCall}ms < ${resumeHandlerCooldown}ms), skip")
            return
        }

        if (shouldIgnoreAdResume(activity)) {
            AdSpaceLog.d("AdSpaceSDK: Ignoring resume ads, active mode: $activeResumeMode, space: $resumeSpace")
            return
        }

        lastResumeHandlerTime = currentTime
        isHandlingResume = true

        // The show runs on the main thread; isHandlingResume stays true until the resume handler
        // invokes its completion lambda.
        AdSpaceThreadDispatcher.postToMain {
            try {
                when (activeResumeMode) {
                    ResumeMode.OPEN_ADS -> {
                        resumeSpace?.let { space ->
                            SpaceOpenResume.onAppResume(activity) {
                                AdSpaceLog.d("AdSpaceSDK: Open resume ad show complete, space: $space")
                                isHandlingResume = false
                            }
                        }
                    }

                    ResumeMode.INTERSTITIAL -> {
                        resumeSpace?.let { space ->
                            SpaceInterstitialResume.onAppResume(activity) {
                                AdSpaceLog.d("AdSpaceSDK: Interstitial resume ad show complete, space: $space")
                                isHandlingResume = false
                            }
                        }
                    }

                    ResumeMode.NONE -> {
                        isHandlingResume = false
                    }
                }
            } catch (e: Exception) {
                AdSpaceLog.e(e, "AdSpaceSDK: Error handling resume ads")
                isHandlingResume = false
            }
        }
    }

    /**
     * Only this exact class is ignored; subclasses are not matched because the set compares Class
     * objects.
     */
    fun setIgnoreAdResume(activityClass: Class<out Activity>) {
        checkInitialized()
        ignoreAdResumeActivities.add(activityClass)
        AdSpaceLog.d("AdSpaceSDK: Added $activityClass to ignore ad resume list")
    }

    fun setAdTypeEnabled(adsType: AdsType, enabled: Boolean) {
        checkInitialized()
        adTypeEnabled[adsType] = enabled
        AdSpaceLog.d("AdSpaceSDK: Set $adsType enabled = $enabled")
    }

    /**
     * Skips checkInitialized, so it may be called before initialize, and it affects every later
     * isAdTypeEnabled call.
     */
    fun setPremiumUser(isPremium: Boolean) {
        isPremiumUser = isPremium
        AdSpaceLog.d("AdSpaceSDK: Premium user set to $isPremium")
    }

    /**
     * Only overwrites values for keys already in the map, so the key set being iterated does not
     * change.
     */
    fun setAdTypeDisabled() {
        checkInitialized()
        adTypeEnabled.keys.forEach { adsType ->
            setAdTypeEnabled(adsType, false)
        }
        AdSpaceLog.d("AdSpaceSDK: Set all ad types disabled")
    }

    /**
     * Defers to the config manager, which may be backed by Remote Config or by local config only.
     */
    fun isGlobalEnabled(): Boolean {
        return configManager.isGlobalEnabled()
    }

    /**
     * The premium flag wins first, then the global flag, then the local per-type value. Example:
     * BANNER disabled locally, global on and not premium gives false; the same setup with premium
     * on also gives false, without consulting the config manager.
     */
    fun isAdTypeEnabled(adsType: AdsType): Boolean {
        checkInitialized()


        if (isPremiumUser) {
            AdSpaceLog.d("AdSpaceSDK: $adsType disabled because premium user is active")
            return false
        }

        val localEnabled = adTypeEnabled[adsType] ?: true
        if (!isGlobalEnabled()) return false
        AdSpaceLog.d("AdSpaceSDK: $adsType enabled = $localEnabled")
        return localEnabled
    }

    fun shouldIgnoreAdResume(activity: Activity): Boolean {
        checkInitialized()
        val activityClass = activity.javaClass
        val className = activityClass.name


        if (ignoreAdResumeActivities.contains(activityClass)) {
            AdSpaceLog.d("AdSpaceSDK: Activity ignored (manual list): $className")
            return true
        }

        AdSpaceLog.d("AdSpaceSDK: Activity NOT ignored: $className")
        return false
    }


    fun getEventBus(): EventBus {
        checkInitialized()
        return eventBus
    }

    fun getConfigManager(): ConfigManager {
        checkInitialized()
        return configManager
    }

    fun getCMPManager(): CMPManager {
        checkInitialized()
        return cmpManager
    }

    fun setAdCallback(callback: AdEventListener?) {
        checkInitialized()
        // The previous callback stops receiving events. A null callback subscribes nothing.
        globalAdCallback?.let { eventBus.unsubscribe(it) }
        globalAdCallback = callback
        if (callback != null) {
            eventBus.subscribe(callback)
            AdSpaceLog.d("AdSpaceSDK: Ad callback subscribed")
        }
    }

    /**
     * Only one callback is held; a new call replaces the previous one.
     */
    fun setConsentFlowCompletedCallback(callback: ((Boolean) -> Unit)?) {
        checkInitialized()
        consentFlowCompletedCallback = callback
        AdSpaceLog.d("AdSpaceSDK: Consent flow callback ${if (callback != null) "set" else "cleared"}")
    }

    /**
     * Shares the pending guard with the automatic flow. It does not set cmpShown, and it starts
     * AdMob with the application context if consent allows ad requests.
     */
    fun requestConsent(activity: Activity) {
        checkInitialized()
        AdSpaceLog.d("AdSpaceSDK: Manual consent request")
        if (!markConsentFlowStarted()) {
            AdSpaceLog.d("AdSpaceSDK: Consent flow already pending, skipping duplicate manual request")
            return
        }
        cmpManager.requestConsent(activity) {
            AdSpaceLog.d("AdSpaceSDK: Manual consent flow completed")
            onConsentFlowCompleted(
                canRequestAds = cmpManager.canRequestAds(),
                context = activity.applicationContext,
                markCmpShown = false
            )
        }
    }

    /**
     * Forwards to both resume handlers regardless of which resume mode is active.
     */
    fun skipNextShow() {
        checkInitialized()
        SpaceInterstitialResume.skipNextShow()
        SpaceOpenResume.skipNextShow()
        AdSpaceLog.d("AdSpaceSDK: Skip next resume ad show")
    }

    fun getTestDevices(): List<String> {
        checkInitialized()
        return testDevices ?: emptyList()
    }

    /**
     * Throws IllegalArgumentException rather than IllegalStateException.
     */
    private fun checkInitialized() {
        if (!isInitialized) {
            throw IllegalArgumentException("AdSpaceSDK not initialized. Call initialize() first")
        }
    }

    /**
     * Reached once per completed consent flow whose result allows ad requests.
     */
    internal fun initializeAdMobSdk(context: Context) {
        sdkScope.launch(Dispatchers.IO) {
            initializeAdMobSdkAsync(context)
        }
    }

    /**
     * Failures are logged here instead of propagating into sdkScope.
     */
    private suspend fun initializeAsync() {
        try {
            configManager.initialize()
        } catch (e: Exception) {
            AdSpaceLog.e(e, "AdSpaceSDK: Config initialization failed")
        }
    }

    private suspend fun initializeAsyncWithContext(context: Context) {
        cmpManager.initialize(context)
    }

    /**
     * Failures are logged here instead of propagating into sdkScope; isAdMobReady keeps reporting
     * the manager's own state.
     */
    private suspend fun initializeAdMobSdkAsync(context: Context) {
        try {
            adMobManager.initialize(context, appId)
        } catch (e: Exception) {
            AdSpaceLog.e(e, "AdSpaceSDK: AdMob initialization failed")
        }
    }

    /**
     * Keeps the current activity. The first activity checks, once, whether the consent flow runs
     * by itself; the ads SDK starts only from the consent result.
     */
    private fun createActivityCallbacks(app: Application) = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        // Only the first resumed activity in the process runs the auto-consent check, because
        // checkCmpShown is never reset.
        override fun onActivityResumed(activity: Activity) {
            currentActivity = WeakReference(activity)
            if (!checkCmpShown) {
                checkCmpShown = true
                if (configManager.shouldAutoCMP()) {
                    runAutoConsentFlow(activity, app)
                } else {
                    AdSpaceLog.d("AdSpaceSDK: Auto CMP off, waiting for requestConsent()")
                }
            }
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            // Clears the reference only when the destroyed activity is the tracked one, so
            // finishing an older activity does not drop a newer one.
            if (currentActivity?.get() === activity) currentActivity = null
        }
    }

    /**
     * Runs the resume ads on the current activity each time the app comes back to the foreground.
     */
    private fun createProcessObserver() = object : DefaultLifecycleObserver {
        // Returns early on the cold start, because wasInBackground is still false until the first
        // onStop.
        override fun onStart(owner: LifecycleOwner) {
            if (!wasInBackground) return
            currentActivity?.get()?.let { handleResumeAds(it) }
        }

        override fun onStop(owner: LifecycleOwner) {
            wasInBackground = true
        }
    }

    /**
     * Uses the Application as the context for starting AdMob and marks cmpShown on completion,
     * unlike the manual requestConsent.
     */
    internal fun runAutoConsentFlow(activity: Activity, application: Application) {
        if (!markConsentFlowStarted()) {
            AdSpaceLog.d("AdSpaceSDK: Consent flow already pending, skipping duplicate auto request")
            return
        }
        cmpManager.requestConsent(activity) {
            AdSpaceLog.d("AdSpaceSDK: Consent flow completed")
            onConsentFlowCompleted(
                canRequestAds = cmpManager.canRequestAds(),
                context = application,
                markCmpShown = true
            )
        }
    }

    // Returns false when a consent flow is already running
    private fun markConsentFlowStarted(): Boolean {
        // The check and the set happen in one synchronized block, so two simultaneous callers get
        // one true and one false.
        synchronized(consentFlowLock) {
            if (isConsentFlowPending) return false
            isConsentFlowPending = true
            return true
        }
    }

    private fun onConsentFlowCompleted(
        canRequestAds: Boolean,
        context: Context,
        markCmpShown: Boolean
    ) {
        synchronized(consentFlowLock) {
            // Cleared before the callback below runs, so the callback can start a new consent flow
            // without being rejected as a duplicate.
            isConsentFlowPending = false
        }
        if (markCmpShown) {
            cmpShown = true
        }
        if (canRequestAds) {
            initializeAdMobSdk(context)
        }
        consentFlowCompletedCallback?.invoke(canRequestAds)
    }

    /**
     * AdsType values use the custom AdsTypeAdapter; KotlinJsonAdapterFactory is added last so that
     * explicitly registered adapters take precedence.
     */
    private fun buildMoshi(): Moshi {
        return Moshi.Builder()
            .add(AdsType::class.java, AdsTypeAdapter())
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }

    /**
     * Takes effect on the next foreground return; the space string is only logged here and in
     * handleResumeAds.
     */
    fun setResumeMode(mode: ResumeMode, space: String) {
        checkInitialized()
        activeResumeMode = mode
        resumeSpace = space
        AdSpaceLog.d("AdSpaceSDK: Set resume mode to $mode for space: $space")
    }

    fun getActiveResumeMode(): ResumeMode {
        checkInitialized()
        return activeResumeMode
    }

    /**
     * Returns null before any activity is tracked, after the tracked one is destroyed, or once it
     * has been garbage collected.
     */
    fun getCurrentActivity(): Activity? {
        return currentActivity?.get()
    }

    fun getCurrentActivityClassName(): String? {
        return currentActivity?.get()?.javaClass?.name
    }


    /**
     * Returns false before initialize without throwing, because isInitialized is checked first and
     * the lateinit adMobManager is never read in that case.
     */
    fun isAdMobReady(): Boolean =
        isInitialized && adMobManager.isInitialized()
}
