/*
 * Wraps one Audience Network native ad so callers can start a load once and collect the result
 * later. loadNativeAd starts a request unless one is running or a valid ad is already held.
 * onNativeAdReady either passes the loaded ad at once or stores one callback, which the listener
 * calls with the ad, or with null on error. The isAdLoading flag is set here and cleared only in
 * the listener, and it is what stops duplicate loads.
 */
package com.evrodex.tvguideengine.ads

import android.content.Context
import android.util.Log
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrodex.common.logNoParamsEvent

class NativeAdWrapper(
    private val context: Context,
    placementId: String
) {
    private var isAdLoading = false
    private var onAdLoadingFinished: ((NativeAd?) -> Unit)? = null
    private val mNativeAd: NativeAd = NativeAd(context, placementId) // com.facebook.ads

    /**
     * Invalidation is hidden while a load is running, since isAdLoading stays true until a
     * listener callback clears it.
     */
    public fun isAdInvalidated(): Boolean = mNativeAd.isAdInvalidated && !isAdLoading


    fun isAdLoaded(): Boolean =  mNativeAd.isAdLoaded && !mNativeAd.isAdInvalidated

    fun isAdLoading(): Boolean = isAdLoading

    fun loadNativeAd() {
        Log.d("NativeAd", "preparing Ad")
        // An invalidated ad counts as not loaded, so it gets reloaded here.
        if (!isAdLoading && !isAdLoaded()) {
            isAdLoading = true
            mNativeAd.loadAd(
                mNativeAd.buildLoadAdConfig().withAdListener(object : NativeAdListener {
                    override fun onError(p0: Ad?, p1: AdError?) {
                        Log.d("NativeAd", "ad failed to load")
                        isAdLoading = false
                        onAdLoadingFinished?.invoke(null)
                    }

                    override fun onAdLoaded(p0: Ad?) {
                        Log.d("NativeAd", "ad loaded")
                        isAdLoading = false
                        onAdLoadingFinished?.invoke(mNativeAd)
                    }

                    override fun onAdClicked(p0: Ad?) {
                        FirebaseAnalytics.getInstance(context).logNoParamsEvent("native_ad_click")
                        Log.d("NativeAdWraper", "Ad clicked")
                    }

                    override fun onLoggingImpression(p0: Ad?) {

                    }

                    override fun onMediaDownloaded(p0: Ad?) {

                    }

                }).build()
            )
        } else {
            Log.d("NativeAd", "ad don't need preparing - isAdLoading: $isAdLoading  |  isAdLoaded: ${isAdLoaded()}")
        }
    }

    fun onNativeAdReady(block: (NativeAd?) -> Unit) {
        if (isAdLoaded()) {
            block.invoke(mNativeAd)
        } else {
            // Only one callback is kept, and a later call replaces it. It is not cleared after it
            // runs, so the next load result also reaches it.
            onAdLoadingFinished = block
        }
    }

    fun destroy() {
        // The callback is cleared first so that no stored callback runs after destroy.
        onAdLoadingFinished = null
        mNativeAd.destroy()
    }
}
