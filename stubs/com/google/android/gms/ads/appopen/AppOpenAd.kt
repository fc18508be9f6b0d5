// Stand-in for the Google Mobile Ads app-open API (com.google.android.gms.ads.appopen, with the orientation
// overload of load): no ad service here, so every load ends in onAdFailedToLoad (no fill), posted on the main
// looper.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.postNoFill

abstract class AppOpenAd {
    abstract var fullScreenContentCallback: FullScreenContentCallback?

    abstract fun show(activity: Activity)

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {
        }

        open fun onAdFailedToLoad(loadAdError: LoadAdError) {
        }
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, orientation: Int, callback: AppOpenAdLoadCallback) {
            postNoFill { callback.onAdFailedToLoad(it) }
        }
    }
}
