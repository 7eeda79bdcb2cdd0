/*
 * Builds a native ad layout in Compose on top of the ads SDK's view classes. NativeAdView
 * remembers one ads-SDK NativeAdView and puts a ComposeView inside it that renders the caller's
 * content. It also provides that ads view to the content through a composition local. Each asset
 * composable reads the local, wraps its own content in a ComposeView and assigns it to one slot of
 * the ads view when that view is first created; NativeAdMediaView does the same with a MediaView.
 * Registration runs in a LaunchedEffect, which starts after the composition is applied, so the
 * asset factories in content have already filled the slots.
 */
package com.admob.adspace.nativead.compose

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView

/** The ads-SDK NativeAdView that encloses the asset composables below. */
private val LocalNativeAdView = staticCompositionLocalOf<NativeAdView?> { null }

/**
 * Hosts an ads-SDK [NativeAdView] around [content] and registers [nativeAd] with it once the
 * asset views inside have been set.
 */
@Composable
fun NativeAdView(nativeAd: NativeAd, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // remember keeps the same ads view across recompositions, so the slots the asset factories set
    // stay on the view that gets registered.
    val nativeAdView = remember { NativeAdView(context).apply { id = View.generateViewId() } }
    AndroidView(
        factory = {
            nativeAdView.apply {
                // The caller's composables render in a nested ComposeView, so every asset view
                // they create becomes a descendant of the ads view.
                addView(ComposeView(context).apply {
                    setContent {
                        // Only content under this provider sees a non-null ads view; the asset
                        // composables fail outside it.
                        CompositionLocalProvider(LocalNativeAdView provides nativeAdView) {
                            content()
                            // Keyed on nativeAd: recomposing with the same ad does not register
                            // again, while a different ad instance relaunches the effect and
                            // registers that ad. The media view passed is whatever
                            // NativeAdMediaView assigned.
                            LaunchedEffect(nativeAd) {
                                nativeAdView.registerNativeAd(nativeAd, nativeAdView.mediaView)
                            }
                        }
                    }
                })
            }
        },
        modifier = modifier
    )
}

/** An asset view: [content] in a view that [assign] sets on the enclosing NativeAdView. */
@Composable
private fun NativeAdAssetView(
    modifier: Modifier,
    content: @Composable () -> Unit,
    assign: NativeAdView.(View) -> Unit
) {
    // checkNotNull throws IllegalStateException with this message when the composable is used
    // outside NativeAdView.
    val nativeAdView = checkNotNull(LocalNativeAdView.current) { "Asset views belong inside NativeAdView" }
    val context = LocalContext.current
    // The remembered ComposeView is the object assigned to the slot, so it must stay the same
    // across recompositions.
    val assetView = remember { ComposeView(context).apply { id = View.generateViewId() } }
    // factory runs once and assigns the view to its slot; update runs on later recompositions and
    // only replaces the content, so the slot keeps the same view.
    AndroidView(
        factory = { assetView.also { nativeAdView.assign(it) } },
        modifier = modifier,
        update = { it.setContent(content) }
    )
}

/**
 * Like the seven wrappers after it, this differs only in the NativeAdView slot that the assign
 * lambda sets.
 */
@Composable
fun NativeAdIconView(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    NativeAdAssetView(modifier, content) { iconView = it }

@Composable
fun NativeAdHeadlineView(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    NativeAdAssetView(modifier, content) { headlineView = it }

@Composable
fun NativeAdAdvertiserView(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    NativeAdAssetView(modifier, content) { advertiserView = it }

@Composable
fun NativeAdBodyView(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    NativeAdAssetView(modifier, content) { bodyView = it }

@Composable
fun NativeAdPriceView(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    NativeAdAssetView(modifier, content) { priceView = it }

@Composable
fun NativeAdStoreView(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    NativeAdAssetView(modifier, content) { storeView = it }

@Composable
fun NativeAdStarRatingView(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    NativeAdAssetView(modifier, content) { starRatingView = it }

@Composable
fun NativeAdCallToActionView(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    NativeAdAssetView(modifier, content) { callToActionView = it }

/** The ad's media, in an ads-SDK MediaView set as the enclosing NativeAdView's media view. */
@Composable
fun NativeAdMediaView(modifier: Modifier = Modifier) {
    val nativeAdView = checkNotNull(LocalNativeAdView.current) { "Asset views belong inside NativeAdView" }
    // The MediaView is assigned in the factory, before the registering effect reads
    // nativeAdView.mediaView.
    AndroidView(
        factory = { MediaView(it).also { mediaView -> nativeAdView.mediaView = mediaView } },
        modifier = modifier
    )
}

/** The call-to-action's look; the click goes to the enclosing call-to-action view. */
@Composable
fun NativeAdButton(text: String) {
    // Padding is applied inside the background, so the coloured area extends 16 dp past the text
    // on the left and right and 8 dp above and below it.
    Box(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primary)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = MaterialTheme.colorScheme.onPrimary)
    }
}

/** The "Ad" mark that a native ad carries. */
@Composable
fun NativeAdAttribution(modifier: Modifier = Modifier) {
    // The label is fixed and is drawn with the tertiary colours and only 4 dp of horizontal
    // padding.
    Text(
        text = "Ad",
        modifier = modifier
            .background(MaterialTheme.colorScheme.tertiary)
            .padding(horizontal = 4.dp),
        color = MaterialTheme.colorScheme.onTertiary,
        style = MaterialTheme.typography.labelSmall
    )
}
