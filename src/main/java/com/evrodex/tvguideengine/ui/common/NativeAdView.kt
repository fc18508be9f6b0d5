/*
 * Shows a native ad from a NativeAdWrapper inside this layout. A loading placeholder appears
 * first; once the wrapper reports the ad ready, the ad layout is inflated and filled from the ad's
 * fields. Registering the views with the ad makes the media, icon, title and call-to-action views
 * interactive.
 */
package com.evrodex.tvguideengine.ui.common

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.ads.NativeAdWrapper

class NativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NativeAdLayout(context, attrs, defStyleAttr) {

    fun populateAd(nativeAdWrapper: NativeAdWrapper) {
        // The placeholder is inflated only while the wrapper reports loading; inflateAd's
        // removeAllViews clears it later.
        if(nativeAdWrapper.isAdLoading()) {
            inflate(context, R.layout.loading_placeholder, this)
        }
        nativeAdWrapper.onNativeAdReady { t ->
            if (this.context != null && t != null) {
                inflateAd(t)
                Log.d("NativeAd", "ad loaded, inflating")
            }
        }
    }

    private fun inflateAd(nativeAd: NativeAd) {
        // Clears the placeholder or an earlier ad so that repeated population does not stack
        // layouts.
        removeAllViews()

        // Detaches the ad from any views it was bound to before it is registered again below.
        nativeAd.unregisterView()

        inflate(context, R.layout.widget_native_ad_view2, this)

        val adOptionsView = AdOptionsView(context, nativeAd, this)
        // Emptying the container first leaves exactly one options view after each population.
        findViewById<FrameLayout>(R.id.ad_choices_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ad_choices_container).addView(adOptionsView, 0)

        findViewById<TextView>(R.id.native_ad_title).text = nativeAd.advertiserName
        findViewById<TextView>(R.id.native_ad_body).text = nativeAd.adBodyText
        findViewById<TextView>(R.id.native_ad_social_context).text = nativeAd.adSocialContext
        // The button is hidden when there is no call to action, but its text is still set below.
        findViewById<Button>(R.id.native_ad_call_to_action).visibility =
            if (nativeAd.hasCallToAction()) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.native_ad_call_to_action).text = nativeAd.adCallToAction
        findViewById<TextView>(R.id.native_ad_sponsored_label).text = nativeAd.sponsoredTranslation

        val clickableViews = mutableListOf<View>()
        clickableViews.add(findViewById<TextView>(R.id.native_ad_title))
        clickableViews.add(findViewById<Button>(R.id.native_ad_call_to_action))

        // Register the title and call-to-action as the clickable views of the ad
        nativeAd.registerViewForInteraction(
            this,
            findViewById<MediaView>(R.id.native_ad_media),
            findViewById<MediaView>(R.id.native_ad_icon),
            clickableViews
        )
    }
}
