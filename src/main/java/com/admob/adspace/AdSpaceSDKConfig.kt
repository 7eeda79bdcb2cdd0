package com.admob.adspace

/**
 * Configuration for the AdSpace SDK.
 *
 * **Production:** The AdMob test app ID is used by default. Replace it with your real AdMob app ID
 * by setting [appId].
 *
 * @property debug Debug mode flag. Default: false.
 * @property testDevices List of device IDs for test ads. Default: empty.
 * @property minInterval Minimum seconds between ads on the same screen. Default: 30.
 * @property appId AdMob app ID. Default: AdMob test app ID.
 */
public data class AdSpaceSDKConfig(
    val debug: Boolean = false,
    val testDevices: List<String> = emptyList(),
    val minInterval: Long = 30L,
    // Google's test app ID; replace with your AdMob app ID for production.
    val appId: String = "ca-app-pub-3940256099942544~3347511713",
)
