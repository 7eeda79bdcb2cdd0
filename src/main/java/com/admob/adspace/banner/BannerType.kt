package com.admob.adspace.banner

/**
 * Banner types.
 */
enum class BannerType(val value: String) {
    /**
     * Inline adaptive banner.
     */
    INLINE_ADAPTIVE("inline_adaptive"),
    
    /**
     * Anchored adaptive banner.
     */
    ANCHORED_ADAPTIVE("anchored_adaptive"),
    
    /**
     * Collapsible banner.
     */
    COLLAPSIBLE("collapsible"),
    
    /**
     * Fixed size banner.
     */
    FIXED_SIZE("fixed_size");

    companion object {
        /**
         * Matching is exact and case-sensitive against value, not the constant name. An unknown
         * string throws IllegalArgumentException that lists the accepted values.
         */
        fun fromValue(value: String): BannerType {
            return entries.find { it.value == value }
                ?: throw IllegalArgumentException("Invalid BannerType: $value. Valid values: ${entries.map { it.value }}")
        }
    }
}
