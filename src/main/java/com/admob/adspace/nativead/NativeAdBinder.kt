package com.admob.adspace.nativead

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.admob.adspace.R
import com.admob.adspace.core.logging.AdSpaceLog
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView

/**
 * Binds a [NativeAd] to a [NativeAdView] TEMPLATE's predefined views.
 *
 * Each template layout has separate views for headline, body, store,
 * price, etc. The binder:
 *  1. Sets each view visible if the ad has that asset
 *  2. Hides views the ad doesn't have (so the template stays clean)
 *  3. Registers the NativeAd so impressions/clicks are tracked
 */
internal object NativeAdBinder {

    /**
     * Bind NativeAd assets to views inside the template layout.
     * The template layout is inflated into [nativeAdView] before calling this.
     *
     * Uses MediaView for video content (registered with the AdView), while icon
     * is bound separately to the ad_app_icon view.
     */
    fun bind(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        // Every asset view is assigned to nativeAdView before registerNativeAd runs below, so
        // registration sees the full set of views. Asset views are also registered when their
        // asset is missing; they are only hidden.
        AdSpaceLog.d("NativeAdBinder: Binding native ad to view")

        // Media view — video/image content (registered with AdView for trackable impressions)
        val mediaViewToRegister = bindMediaView(nativeAd, nativeAdView)

        // Icon view — ImageView or container from the template
        bindIconView(nativeAd, nativeAdView)

        // Text views — set text and visibility (only show if ad has the asset)
        bindHeadlineView(nativeAd, nativeAdView)
        bindBodyView(nativeAd, nativeAdView)
        bindCallToActionView(nativeAd, nativeAdView)
        bindPriceView(nativeAd, nativeAdView)
        bindStoreView(nativeAd, nativeAdView)
        bindStarRatingView(nativeAd, nativeAdView)
        bindAdvertiserView(nativeAd, nativeAdView)
        bindAdMarkView(nativeAdView)

        // Register the AdView with the NativeAd so impressions and clicks are tracked.
        // Use the newly created MediaView if there is one, otherwise the view's own media view.
        nativeAdView.registerNativeAd(
            nativeAd,
            mediaViewToRegister ?: nativeAdView.mediaView
        )
        AdSpaceLog.d("NativeAdBinder: Bind completed")
    }

    /**
     * Bind video/image content using the ad_media ViewGroup container.
     * Creates a new MediaView dynamically and adds it into the container.
     */
    private fun bindMediaView(nativeAd: NativeAd, nativeAdView: NativeAdView): MediaView? {
        // ad_media is a container, not a MediaView. If the layout lacks it or the ad has no media
        // content, this returns null and registration falls back to nativeAdView.mediaView.
        val mediaContainer = nativeAdView.findViewById<ViewGroup>(R.id.ad_media)
        if (mediaContainer == null || nativeAd.mediaContent == null) return null

        AdSpaceLog.d("NativeAdBinder: Binding media view")
        val mediaView = MediaView(nativeAdView.context)
        // The MediaView fills the container.
        mediaContainer.addView(mediaView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mediaView.setMediaContent(nativeAd.mediaContent)
        return mediaView
    }

    /**
     * Bind icon/logo to the ad_app_icon view.
     * Handles both ImageView and container ViewGroup types:
     *  - ImageView: used directly with setImageDrawable()
     *  - ViewGroup: a new ImageView is added as child
     */
    private fun bindIconView(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        // ad_app_icon may be any View. Only a ViewGroup or an ImageView gets bound; any other type
        // is left untouched and iconView is not set.
        val iconContainer = nativeAdView.findViewById<android.view.View>(R.id.ad_app_icon) ?: return
        // ImageView is not a ViewGroup, so the two branches never overlap.
        if (iconContainer is ViewGroup) {
            // Container-based layout: create ImageView and add as child
            val iconView = android.widget.ImageView(nativeAdView.context)
            iconContainer.addView(iconView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // iconView is set even when the ad has no icon; the child view is then just hidden.
            nativeAdView.iconView = iconView
            if (nativeAd.icon != null) {
                iconView.setImageDrawable(nativeAd.icon!!.drawable)
                iconView.visibility = android.view.View.VISIBLE
            } else {
                iconView.visibility = android.view.View.GONE
            }
        } else if (iconContainer is android.widget.ImageView) {
            // Direct ImageView: use directly
            nativeAdView.iconView = iconContainer
            if (nativeAd.icon != null) {
                iconContainer.setImageDrawable(nativeAd.icon!!.drawable)
                iconContainer.visibility = android.view.View.VISIBLE
            } else {
                iconContainer.visibility = android.view.View.GONE
            }
        }
    }

    /**
     * A missing view id skips the asset. This is the same pattern as the other text binders.
     */
    private fun bindHeadlineView(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        val headlineView = nativeAdView.findViewById<TextView>(R.id.ad_headline) ?: return
        nativeAdView.headlineView = headlineView
        if (nativeAd.headline != null) {
            headlineView.setText(nativeAd.headline)
            headlineView.visibility = View.VISIBLE
        } else {
            headlineView.visibility = View.GONE
        }
    }

    private fun bindBodyView(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        val bodyView = nativeAdView.findViewById<TextView>(R.id.ad_body) ?: return
        nativeAdView.bodyView = bodyView
        if (nativeAd.body != null) {
            bodyView.setText(nativeAd.body)
            bodyView.visibility = View.VISIBLE
        } else {
            bodyView.visibility = View.GONE
        }
    }

    private fun bindCallToActionView(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        // Unlike the other assets, callToActionView is only assigned when the ad has a call to
        // action. A view that is not a TextView is neither assigned nor hidden.
        val ctaView = nativeAdView.findViewById<View>(R.id.ad_call_to_action) ?: return
        if (nativeAd.callToAction != null) {
            // Button is a TextView subclass, so both branches handle it the same way.
            if (ctaView is android.widget.Button) {
                nativeAdView.callToActionView = ctaView
                ctaView.setText(nativeAd.callToAction)
                ctaView.visibility = View.VISIBLE
            } else if (ctaView is TextView) {
                nativeAdView.callToActionView = ctaView
                ctaView.setText(nativeAd.callToAction)
                ctaView.visibility = View.VISIBLE
            }
        } else {
            ctaView.visibility = View.GONE
        }
    }

    private fun bindPriceView(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        val priceView = nativeAdView.findViewById<TextView>(R.id.ad_price) ?: return
        nativeAdView.priceView = priceView
        if (nativeAd.price != null) {
            priceView.setText(nativeAd.price)
            priceView.visibility = View.VISIBLE
        } else {
            priceView.visibility = View.GONE
        }
    }

    private fun bindStoreView(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        val storeView = nativeAdView.findViewById<TextView>(R.id.ad_store) ?: return
        nativeAdView.storeView = storeView
        if (nativeAd.store != null) {
            storeView.setText(nativeAd.store)
            storeView.visibility = View.VISIBLE
        } else {
            storeView.visibility = View.GONE
        }
    }

    private fun bindStarRatingView(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        // RatingBar takes a Float, so the star rating is converted before it is set.
        val starsView = nativeAdView.findViewById<android.widget.RatingBar>(R.id.ad_stars) ?: return
        nativeAdView.starRatingView = starsView
        if (nativeAd.starRating != null) {
            starsView.rating = nativeAd.starRating!!.toFloat()
            starsView.visibility = View.VISIBLE
        } else {
            starsView.visibility = View.GONE
        }
    }

    private fun bindAdvertiserView(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        val advertiserView = nativeAdView.findViewById<TextView>(R.id.ad_advertiser) ?: return
        nativeAdView.advertiserView = advertiserView
        if (nativeAd.advertiser != null) {
            advertiserView.setText(nativeAd.advertiser)
            advertiserView.visibility = View.VISIBLE
        } else {
            advertiserView.visibility = View.GONE
        }
    }

    private fun bindAdMarkView(nativeAdView: NativeAdView) {
        // The ad mark is shown regardless of the ad's assets and is not registered with
        // nativeAdView.
        val adMarkView = nativeAdView.findViewById<TextView>(R.id.ad_mark) ?: return
        adMarkView.visibility = View.VISIBLE
    }
}
