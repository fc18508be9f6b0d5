/*
 * Builds banner views for two ad networks from an AdConfig. The AdMob banner is added to the given
 * container and its request is queued behind that; the Audience Network banner starts loading at
 * once and is left for the caller to attach.
 */
package com.evrodex.tvguideengine.ads

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup

import com.facebook.ads.AdSize
import com.facebook.ads.AdView as FanAdView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.evrodex.tvguideengine.domain.domainmodel.AdConfig

object BannerViewGenerator {
    fun getAdmobBanner(
        context: Context,
        adConfig: AdConfig,
        container: ViewGroup
    ): AdView {
        val adView = AdView(context).apply {
            adSize = adConfig.adMobConfig.resolvedBannerAdSize
            adUnitId = adConfig.adMobConfig.bannerUnitId
            try {
                // A colour string that cannot be parsed is ignored, and the view keeps its default
                // background.
                setBackgroundColor(Color.parseColor(adConfig.banner.backgroundColor))
            } catch (e: Exception) { }
        }
        container.addView(adView)
        // Posting runs the request on the view's message queue, after addView has placed the view
        // in the container.
        adView.post {
            val adRequest: AdRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
        return adView
    }

    fun getFanBanner(
        context: Context,
        adConfig: AdConfig
    ): FanAdView {
        val adView = FanAdView(context, adConfig.fanConfig.bannerPlacementId, AdSize.BANNER_HEIGHT_50)
        adView.loadAd()
        return adView
    }
}
