// Stand-in for the Google Mobile Ads interstitial API (com.google.android.gms.ads.interstitial, v20+): no ad
// service here, so every load ends in onAdFailedToLoad (no fill), posted on the main looper.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.postNoFill

abstract class InterstitialAd {
    abstract var fullScreenContentCallback: FullScreenContentCallback?

    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            postNoFill { callback.onAdFailedToLoad(it) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {
    }

    open fun onAdFailedToLoad(error: LoadAdError) {
    }
}
