/*
 * Turns a named ad space into a Compose ad state, and lays out one loaded native ad in a medium
 * template. rememberNativeAdState runs a chain of config checks, then takes a cached ad or starts
 * a load, and publishes a NativeAdState that the caller reads on each recomposition. A
 * DisposableEffect keyed on the held ad destroys each ad when it is replaced or leaves the
 * composition. NativeAdMedium takes the ad from that state and places each asset in its own slot
 * view inside NativeAdView.
 */
package com.admob.adspace.nativead.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive

import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.config.AdsType
import com.admob.adspace.core.logging.AdSpaceLog
import com.admob.adspace.nativead.NativeAdCache
import com.admob.adspace.nativead.NativeAdEntry
import com.admob.adspace.nativead.NativeAdError
import com.admob.adspace.nativead.NativeAdLoader
import com.admob.adspace.nativead.SpaceNativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd

/**
 * 寄生于 SpaceNativeAd，通过 rememberNativeAdState 获取广告状态
 */
@Composable
fun SpaceNativeAd.rememberNativeAdState(space: String, isFullScreen: Boolean = false): NativeAdState {
    // Remembered across recompositions and starts with isLoading true, so the first frame shows
    // loading before the effect has run any check.
    val state = remember { mutableStateOf(NativeAdState(isLoading = true)) }

    // Keyed only on space, so a new space cancels this effect and reruns every check. A change of
    // isFullScreen alone starts no new load.
    LaunchedEffect(space) {
        // The property read only probes the SDK. Any Exception from it counts as an uninitialized
        // SDK and gives error -1.
        val sdkInitialized = try { AdSpaceSDK.configManager; true } catch (_: Exception) { false }
        if (!sdkInitialized) {
            state.value = NativeAdState(isLoading = false, error = NativeAdError(-1, "SDK not initialized"))
            return@LaunchedEffect
        }

        // The checks run in a fixed order, and the first one to fail sets its code and stops. For
        // example, an unknown space gives -4, not -3, because the config lookup comes before the
        // enabled check.
        if (!AdSpaceSDK.isAdTypeEnabled(AdsType.NATIVE)) {
            state.value = NativeAdState(isLoading = false, error = NativeAdError(-2, "Native ad type disabled globally"))
            return@LaunchedEffect
        }

        val configManager = AdSpaceSDK.configManager
        if (!configManager.isGlobalEnabled()) {
            state.value = NativeAdState(isLoading = false, error = NativeAdError(-2, "Global ads disabled"))
            return@LaunchedEffect
        }
        val spaceConfig = configManager.getSpaceConfig(space)
        if (spaceConfig == null) {
            state.value = NativeAdState(isLoading = false, error = NativeAdError(-4, "Space config not found: $space"))
            return@LaunchedEffect
        }
        if (!configManager.isSpaceEnabled(space)) {
            state.value = NativeAdState(isLoading = false, error = NativeAdError(-3, "Space disabled: $space"))
            return@LaunchedEffect
        }

        // A cached entry is shown at once with no load. Once it is in the state, the
        // DisposableEffect below is what destroys it.
        val cached = NativeAdCache.poll(space)
        if (cached != null) {
            AdSpaceLog.d("rememberNativeAdState: Using cached ad for space=$space")
            state.value = NativeAdState(nativeAd = cached.nativeAd, isLoading = false)
            return@LaunchedEffect
        }

        AdSpaceLog.d("rememberNativeAdState: No cache, loading for space=$space")
        // Both callbacks end loading, so isLoading is false after either outcome. A result that
        // comes after this effect ended (left the composition, or a new space) is dropped, and
        // its ad destroyed, since no dispose hook would see it.
        NativeAdLoader.load(space, isFullScreen, object : NativeAdLoader.LoadCallback {
            override fun onLoaded(entry: NativeAdEntry) {
                AdSpaceLog.d("rememberNativeAdState: Ad loaded for space=$space")
                // isActive reads the scope of this effect's coroutine, which the callback
                // captures. It is false once the effect is cancelled.
                if (!isActive) {
                    entry.nativeAd.destroy()
                    return
                }
                state.value = NativeAdState(nativeAd = entry.nativeAd, isLoading = false)
            }
            override fun onFailed(error: NativeAdError) {
                AdSpaceLog.w("rememberNativeAdState: Failed for space=$space: ${error.message}")
                // A failure carries no ad, so a late one is just ignored.
                if (!isActive) return
                state.value = NativeAdState(isLoading = false, error = error)
            }
        })
        // Suspends until the effect is cancelled. Without it the block would finish right after
        // load returned, the job would complete, and isActive would be false in both callbacks, so
        // every result would be dropped.
        awaitCancellation()
    }

    // Compose 销毁时销毁 NativeAd 防止泄漏
    DisposableEffect(state.value.nativeAd) {
        // Captures the ad for this key. When the key moves from ad A to ad B, the onDispose of A's
        // effect destroys A. The last ad is destroyed when the composable leaves the composition.
        val ad = state.value.nativeAd
        onDispose {
            ad?.destroy()
        }
    }

    // Reading state.value here subscribes the caller, so each new state recomposes it.
    return state.value
}

/**
 * 中型原生广告模板
 */
@Composable
fun NativeAdMedium(nativeAd: NativeAd, modifier: Modifier = Modifier) {
    // All asset slots sit in one column with 16dp padding inside NativeAdView.
    NativeAdView(nativeAd = nativeAd, modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 图标 + 标题 + 广告主
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The 48dp slot with 8dp end padding holds a fixed 32dp Info icon tinted with the
                // primary color, not an image taken from the ad.
                NativeAdIconView(
                    modifier = Modifier
                        .size(48.dp)
                        .padding(end = 8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = "App Icon",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(32.dp)
                    )
                }
                // weight(1f) lets the headline and advertiser take the row width left after the
                // icon slot.
                Column(modifier = Modifier.weight(1f)) {
                    NativeAdHeadlineView(modifier = Modifier.fillMaxWidth()) {
                        // A null asset shows as an empty string, so its slot stays in the layout
                        // even when the ad lacks that field.
                        Text(
                            text = nativeAd.headline ?: "",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    NativeAdAdvertiserView(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = nativeAd.advertiser ?: "",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 广告内容
            NativeAdBodyView(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = nativeAd.body ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 媒体内容
            // The media view shows images and videos alike. Ads with no media get no media view.
            if (nativeAd.mediaContent != null) {
                // The media slot is a fixed 200dp high, whatever the aspect ratio of the content.
                NativeAdMediaView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 价格 + 商店
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The price and store slots are always laid out and are empty when those fields
                // are null.
                NativeAdPriceView(modifier = Modifier.padding(end = 8.dp)) {
                    Text(
                        text = nativeAd.price ?: "",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                NativeAdStoreView {
                    Text(
                        text = nativeAd.store ?: "",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 星级评分
            if (nativeAd.starRating != null) {
                // Shown only when starRating is non-null. It draws a single star icon, not the
                // rating value.
                NativeAdStarRatingView(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(imageVector = Icons.Filled.Star, contentDescription = null)
                }
            }

            // This spacer stays even when the rating block is skipped, so an ad with no rating has
            // 16dp of space above the button.
            Spacer(modifier = Modifier.height(8.dp))

            // 行动按钮
            NativeAdCallToActionView(modifier = Modifier.fillMaxWidth()) {
                // The button label comes from callToAction and is empty when that field is null.
                NativeAdButton(text = nativeAd.callToAction ?: "")
            }

            Spacer(modifier = Modifier.height(4.dp))
            // The attribution sits last, below the button, with 4dp of spacer plus 4dp of top
            // padding.
            NativeAdAttribution(modifier = Modifier.padding(top = 4.dp))
        }
    }
}
