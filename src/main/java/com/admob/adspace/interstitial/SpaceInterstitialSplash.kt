package com.admob.adspace.interstitial

import android.app.Activity
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.banner.AdRevenue
import com.admob.adspace.config.AdsType
import com.admob.adspace.core.AdSpaceThreadDispatcher
import com.admob.adspace.core.logging.AdSpaceLog

object SpaceInterstitialSplash {
    private var timer: CountDownTimer? = null
    private var isLoading = false
    
    /**
     * Hiển thị quảng cáo interstitial splash với timeout
     * 
     * @param space Tên space quảng cáo
     * @param activity Activity để hiển thị quảng cáo
     * @param timeoutMs Thời gian tối đa chờ load ad (mặc định: 15000ms = 15s)
     * @param showLoading Hiển thị dialog loading hay không (mặc định: false)
     * @param customLoadingView View loading tùy chỉnh (optional)
     * @param nextAction Hành động tiếp theo sau khi ad hiển thị xong hoặc timeout
     */
    @Suppress("KotlinConstantConditions", "LiftReturnOrAssignment")
    fun show(
        space: String,
        activity: Activity,
        timeoutMs: Long = 15000L,
        showLoading: Boolean = false,
        customLoadingView: View? = null,
        showAdCallback: InterstitialCallback? = null,
        nextAction: () -> Unit
    ) {
        AdSpaceLog.d("SpaceInterstitialSplash: Showing splash ad for space: $space")

        if (!isSDKInitialized()) {
            AdSpaceLog.w("SpaceInterstitialSplash: SDK not initialized")
            dispatchNextAction(nextAction)
            return
        }

        if (!AdSpaceSDK.isAdTypeEnabled(AdsType.INTERSTITIAL)) {
            AdSpaceLog.w("SpaceInterstitialSplash: Interstitial ads disabled")
            dispatchNextAction(nextAction)
            return
        }

        val configManager = getConfigManager()
        val config = configManager.getSpaceConfig(space)
        
        if (config == null || !configManager.isSpaceEnabled(space)) {
            AdSpaceLog.w("SpaceInterstitialSplash: Space not exists or disabled: $space")
            dispatchNextAction(nextAction)
            return
        }

        // Nếu đang load, không load mới
        if (isLoading) {
            AdSpaceLog.w("SpaceInterstitialSplash: Already loading")
            // A second call while a load is running gets its own nextAction right away and does
            // not wait for the first ad.
            dispatchNextAction(nextAction)
            return
        }

        // Set before the timer starts and the load begins, so a call made during this load is
        // rejected by the check above.
        isLoading = true
        
        // Cancel timer cũ nếu có
        timer?.cancel()
        timer = null

        // Tạo timer timeout
        timer = object : CountDownTimer(timeoutMs, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Có thể update progress nếu cần
            }

            // Fires once after timeoutMs. With the default 15000 and 1000 ms ticks, that is about
            // 15 s after start.
            override fun onFinish() {
                AdSpaceLog.w("SpaceInterstitialSplash: Timeout reached")
                isLoading = false
                // A load that ends after the timeout finds no timer and shows nothing
                timer = null
                dispatchNextAction(nextAction)
            }
        }
        timer?.start()

        // Bắt đầu load ad
        InterstitialLoader.load(
            space = space,
            callback = object : InterstitialCallback() {
                override fun onLoaded(space: String) {
                    AdSpaceLog.d("SpaceInterstitialSplash: Ad loaded")
                    // The timer is null after cancel(), the timeout or a load failure. Then the loaded
                    // ad is not shown here.
                    if (timer != null) {
                        timer?.cancel()
                        timer = null
                        showAdIfReady(space, activity, showLoading, customLoadingView, showAdCallback, nextAction)
                    }
                }

                override fun onFailed(space: String, error: InterstitialError) {
                    AdSpaceLog.e("SpaceInterstitialSplash: Ad failed to load: $error")
                    // Like onLoaded: after cancel() or the timeout the wait is over, and the
                    // timeout has already run nextAction
                    if (timer == null) return
                    isLoading = false
                    timer?.cancel()
                    timer = null
                    dispatchNextAction(nextAction)
                }

                // Before the ad is shown, only these events are forwarded to the caller. Loaded
                // and failed are handled here instead.
                override fun onImpression(space: String) {
                    showAdCallback?.onImpression(space)
                }

                override fun onClicked(space: String) {
                    showAdCallback?.onClicked(space)
                }

                override fun onPaid(space: String, revenue: AdRevenue) {
                    showAdCallback?.onPaid(space, revenue)
                }

                override fun onDismissed(space: String) {
                    showAdCallback?.onDismissed(space)
                }

                override fun onAdLeftApplication(space: String) {
                    showAdCallback?.onAdLeftApplication(space)
                }
            }
        )
    }

    private fun showAdIfReady(
        space: String,
        activity: Activity,
        showLoading: Boolean,
        customLoadingView: View?,
        callback: InterstitialCallback?,
        nextAction: () -> Unit
    ) {
        // A finished or destroyed activity never resumes: the wait ends and nextAction runs
        if (activity.isFinishing || activity.isDestroyed) {
            isLoading = false
            dispatchNextAction(nextAction)
            return
        }

        // Kiểm tra activity state
        if (!isActivityResumed(activity)) {
            // Polls every 500 ms until the activity reports resumed, so the ad is never shown over
            // a paused or backgrounded screen.
            Handler(Looper.getMainLooper()).postDelayed({
                showAdIfReady(space, activity, showLoading, customLoadingView, callback, nextAction)
            }, 500L)
            return
        }

        // Kiểm tra ad đã load chưa
        if (!InterstitialLoader.isLoaded(space)) {
            // The ad may have been taken or cleared while waiting for the activity to resume.
            AdSpaceLog.w("SpaceInterstitialSplash: Ad not loaded anymore")
            isLoading = false
            dispatchNextAction(nextAction)
            return
        }

        AdSpaceLog.d("SpaceInterstitialSplash: Showing ad for space: $space")
        // Clears loading state and the timer before showing, so the timeout cannot run nextAction
        // while the ad is on screen.
        isLoading = false
        timer?.cancel()
        timer = null

        // Wrap callback để đảm bảo nextAction chỉ gọi 1 lần
        val wrappedCallback = object : InterstitialCallback() {
            // Both dismissal and leaving the app can fire for one ad. This flag makes nextAction
            // run at most once.
            private var nextActionCalled = false
            
            fun callNextActionOnce() {
                if (!nextActionCalled) {
                    nextActionCalled = true
                    dispatchNextAction(nextAction)
                }
            }
            
            override fun onLoaded(space: String) {
                callback?.onLoaded(space)
            }

            override fun onFailed(space: String, error: InterstitialError) {
                callback?.onFailed(space, error)
                callNextActionOnce()
            }

            override fun onImpression(space: String) {
                callback?.onImpression(space)
            }

            override fun onClicked(space: String) {
                callback?.onClicked(space)
            }

            override fun onPaid(space: String, revenue: AdRevenue) {
                callback?.onPaid(space, revenue)
            }

            override fun onDismissed(space: String) {
                callback?.onDismissed(space)
                // Gọi nextAction 1 lần duy nhất khi ad dismissed
                callNextActionOnce()
            }

            override fun onAdLeftApplication(space: String) {
                callback?.onAdLeftApplication(space)
                // Gọi nextAction 1 lần duy nhất khi ad left application
                callNextActionOnce()
            }
        }

        // Hiển thị ad
        SpaceInterstitial.show(
            space = space,
            activity = activity,
            showLoading = showLoading,
            customLoadingView = customLoadingView,
            callback = wrappedCallback,
            // Paths that skip the show (e.g. the interval) call only nextAction; the flag keeps it once
            nextAction = { wrappedCallback.callNextActionOnce() }
        )
    }

    private fun isActivityResumed(activity: Activity): Boolean {
        return try {
            if (activity is ComponentActivity) {
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            } else {
                // A plain Activity cannot report RESUMED, so a paused but live activity counts as
                // ready.
                !activity.isFinishing && !activity.isDestroyed
            }
        } catch (e: Exception) {
            AdSpaceLog.w("SpaceInterstitialSplash: Cannot check activity state")
            // Treating an unreadable state as resumed keeps showAdIfReady from polling forever.
            true // Assume resumed if cannot check
        }
    }

    /**
     * Posts to the main thread, so nextAction always runs there and never inside the caller's
     * stack, even on the early-return paths.
     */
    private fun dispatchNextAction(nextAction: () -> Unit) {
        AdSpaceThreadDispatcher.postToMain {
            nextAction()
        }
    }

    /**
     * A throwing getConfigManager() is taken to mean the SDK has not been set up.
     */
    private fun isSDKInitialized(): Boolean {
        return try {
            AdSpaceSDK.getConfigManager()
            true
        } catch (e: Exception) {
            AdSpaceLog.e("SpaceInterstitialSplash: AdSpaceSDK not initialized")
            false
        }
    }

    private fun getConfigManager() = AdSpaceSDK.getConfigManager()

    /**
     * Hủy timer và reset trạng thái
     */
    fun cancel() {
        timer?.cancel()
        timer = null
        isLoading = false
        AdSpaceLog.d("SpaceInterstitialSplash: Cancelled timer")
    }

    /**
     * Xóa cache của space
     */
    fun clearCache(space: String) {
        InterstitialLoader.clearCache(space)
        AdSpaceLog.d("SpaceInterstitialSplash: Cleared cache for space: $space")
    }

    /**
     * Kiểm tra xem ad có sẵn sàng không
     */
    fun isLoaded(space: String): Boolean {
        return InterstitialLoader.isLoaded(space)
    }
}
