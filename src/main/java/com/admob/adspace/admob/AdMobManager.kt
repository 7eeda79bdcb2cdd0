package com.admob.adspace.admob

import android.content.Context

/**
 * Manager interface for Google AdMob SDK initialization.
 */
public interface AdMobManager {
    /**
     * Initialize the AdMob SDK with the given application context.
     *
     * This method is idempotent and will only initialize once.
     *
     * @param context Application context
     * @param appId AdMob application ID from AdSpaceSDKConfig
     */
    public suspend fun initialize(
        context: Context,
        appId: String
    )

    /**
     * Check if the SDK has been initialized.
     *
     * @return true if SDK is initialized, false otherwise
     */
    public fun isInitialized(): Boolean

    /**
     * Log adapter initialization status for debugging purposes.
     * Only logs information, does not drive business logic.
     */
    public fun logAdapterStatus()

    /**
     * Wait until initialization triggered by [initialize] completes.
     *
     * This allows callers to suspend until the underlying SDK callback fires.
     */
    public suspend fun awaitInitialization()
}
