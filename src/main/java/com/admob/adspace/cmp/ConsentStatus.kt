package com.admob.adspace.cmp

/**
 * Consent status for ads.
 */
enum class ConsentStatus {
    /**
     * CMPManagerImpl only ever assigns UNKNOWN, REQUIRED and OBTAINED.
     */
    UNKNOWN,              // Consent status not yet determined
    REQUIRED,             // Consent is required but not yet obtained
    NOT_REQUIRED,         // Consent is not required
    OBTAINED              // Consent has been obtained
}
