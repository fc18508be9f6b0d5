// Stand-in for the maker's AdMob native-ad view (com.twiceperfect.admob.native_, not served): a card that takes a
// native ad and the styling the app gives it. Ads never fill here, so no ad ever reaches it and it stays empty.
package com.twiceperfect.admob.native_

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.nativead.NativeAd

class AdMobNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CardView(context, attrs) {
    /** Which parts of the ad the card lays out. */
    class LayoutComposition {
        var body = true
            private set

        fun setEnableBody(enable: Boolean) {
            body = enable
        }
    }

    val layoutComposition = LayoutComposition()
    private var ad: NativeAd? = null
    private var iconCornerRadius = 0f
    private var iconBackgroundColor = 0
    private var iconElevation = 0f
    private var clipMediaToContentArea = false
    private var callToActionBackgroundColor = 0
    private var callToActionTextColor = 0

    fun setAd(ad: NativeAd) {
        this.ad = ad
    }

    fun setIconCornerRadius(radius: Float) {
        iconCornerRadius = radius
    }

    fun setIconBackgroundColor(color: Int) {
        iconBackgroundColor = color
    }

    fun setIconElevation(elevation: Float) {
        iconElevation = elevation
    }

    fun setClipMediaToContentArea(clip: Boolean) {
        clipMediaToContentArea = clip
    }

    fun setCallToActionBackgroundColor(color: Int) {
        callToActionBackgroundColor = color
    }

    fun setCallToActionTextColor(color: Int) {
        callToActionTextColor = color
    }
}
