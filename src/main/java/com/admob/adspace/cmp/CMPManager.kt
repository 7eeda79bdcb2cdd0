package com.admob.adspace.cmp

import android.app.Activity
import android.content.Context

/**
 * Interface for managing Google Consent Management Platform (CMP) / IAB TCF compliance.
 * Handles user consent for GDPR, CCPA, and other privacy regulations.
 */
interface CMPManager {
    
    /**
     * Initialize the CMP manager with the application context.
     * 
     * @param context Application context for initialization
     */
    suspend fun initialize(context: Context)
    
    /**
     * Request consent information from the user.
     * This will show a consent dialog if required by location and GDPR settings.
     * 
     * @param activity The activity to use for showing consent dialogs
     * @param onConsentGathered Callback invoked when consent process is complete
     */
    fun requestConsent(activity: Activity, onConsentGathered: (() -> Unit)? = null)
    
    /**
     * Check if consent has been gathered and ads can be shown.
     * 
     * @return true if ads can be shown
     */
    fun canShowAds(): Boolean
    
    /**
     * Check if ads can be requested.
     * This should be checked before making ad requests.
     * 
     * @return true if ready to request ads
     */
    fun canRequestAds(): Boolean
    
    /**
     * Check if privacy options are required (e.g., for updating consent later).
     * 
     * @return true if privacy options are required
     */
    fun isPrivacyOptionsRequired(): Boolean
    
    /**
     * Show privacy options form for users to update their consent preferences.
     * 
     * @param activity The activity to use for showing consent dialogs
     * @param onDismissed Callback invoked when privacy options form is dismissed
     */
    fun showPrivacyOptionsForm(activity: Activity, onDismissed: (() -> Unit)? = null)
    
    /**
     * Get current consent status.
     * 
     * @return Current consent info status
     */
    fun getConsentStatus(): ConsentStatus
}
