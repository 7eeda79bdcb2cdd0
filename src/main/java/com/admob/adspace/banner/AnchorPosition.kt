/*
 * Maps the strings "top" and "bottom" to anchor positions.
 */
package com.admob.adspace.banner

enum class AnchorPosition(val value: String) {
    TOP("top"),
    BOTTOM("bottom");

    companion object {
        /**
         * The match is exact and case-sensitive; any other string throws, and the message lists
         * the accepted values.
         */
        fun fromValue(value: String): AnchorPosition {
            return entries.find { it.value == value }
                ?: throw IllegalArgumentException("Invalid AnchorPosition: $value. Valid values: ${entries.map { it.value }}")
        }
    }
}
