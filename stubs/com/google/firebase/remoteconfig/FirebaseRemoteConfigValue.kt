// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: a string value plus the
// source it came from (static, default or remote), with typed conversions.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(
    private val value: String,
    val source: Int
) {

    fun asString(): String = value

    /** Static values give false; otherwise true/false/1/0/yes/no/on/off, any case. */
    fun asBoolean(): Boolean {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return false
        return when (value.trim().lowercase()) {
            "true", "1", "yes", "on" -> true
            "false", "0", "no", "off" -> false
            else -> throw IllegalArgumentException("[Value: $value] cannot be converted to a boolean.")
        }
    }

    /** Static values give 0; otherwise the text must be a whole number. */
    fun asLong(): Long {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return 0L
        return value.trim().toLongOrNull()
            ?: throw IllegalArgumentException("[Value: $value] cannot be converted to a long.")
    }
}
