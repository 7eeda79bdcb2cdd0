/*
 * Maps the strings "top" and "bottom" to collapsible banner positions, throwing for any other
 * string.
 */
package com.admob.adspace.banner

/**
 * Position for collapsible banner ad.
 */
enum class CollapsiblePosition(val value: String) {
    TOP("top"),
    BOTTOM("bottom");

    companion object {
        fun fromValue(value: String): CollapsiblePosition {
            // Matching is exact and case-sensitive, so "Top" throws IllegalArgumentException.
            return entries.find { it.value == value }
                ?: throw IllegalArgumentException("Invalid CollapsiblePosition: $value. Valid values: ${entries.map { it.value }}")
        }
    }
}
