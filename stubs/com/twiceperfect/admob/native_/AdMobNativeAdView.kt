// Stand-in for the maker's AdMob native-ad view (com.twiceperfect.admob.native_, not served): a card for a native ad
// and the styling the app gives it. Ads never fill here, so no ad ever reaches it: it stays empty and keeps nothing.
package com.twiceperfect.admob.native_

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.nativead.NativeAd

class AdMobNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CardView(context, attrs) {
    /** Which parts of the ad the card lays out. */
    class LayoutComposition {
        fun setEnableBody(enable: Boolean) {}
    }

    val layoutComposition = LayoutComposition()

    fun setAd(ad: NativeAd) {}
    fun setIconCornerRadius(radius: Float) {}
    fun setIconBackgroundColor(color: Int) {}
    fun setIconElevation(elevation: Float) {}
    fun setClipMediaToContentArea(clip: Boolean) {}
    fun setCallToActionBackgroundColor(color: Int) {}
    fun setCallToActionTextColor(color: Int) {}
}
