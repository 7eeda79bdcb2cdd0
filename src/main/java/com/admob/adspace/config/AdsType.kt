/*
 * Lists the ad formats, each bound to the lowercase string used in configuration; fromValue finds
 * an entry by that string and throws IllegalArgumentException for unknown input.
 */
package com.admob.adspace.config

enum class AdsType(val value: String) {
    BANNER("banner"),
    NATIVE("native"),
    INTERSTITIAL("interstitial"),
    REWARD("reward"),
    REWARD_INTER("reward_inter"),
    OPEN_APP("open_app");

    companion object {
        /** value → enum 映射，未知值抛出异常 */
        fun fromValue(value: String): AdsType = entries.firstOrNull { it.value == value }
            ?: throw IllegalArgumentException("Invalid AdsType: $value. Valid values: ${entries.map { it.value }}")
    }
}
