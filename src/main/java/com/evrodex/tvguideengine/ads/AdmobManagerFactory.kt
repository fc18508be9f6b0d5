/*
 * Wraps a Google Mobile Ads interstitial in the interstitial ManagerFactory contract. loadAd
 * requests an ad, keeps it on success and routes its full-screen events to the given AdListener;
 * showAd displays the kept ad, clearAd detaches its callbacks and destroyAd drops it. createAd
 * does nothing, because the ad object only exists once a load succeeds. showAd casts context to
 * Activity, so the class needs an Activity context.
 */
package com.evrodex.tvguideengine.ads

import android.app.Activity
import android.content.Context

import androidx.lifecycle.LifecycleObserver

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.twiceperfect.admanager.interstitial.AdListener
import com.twiceperfect.admanager.interstitial.ManagerFactory
import com.twiceperfect.debugging.DebuggingPolicy

class AdmobManagerFactory(
    private val context: Context,
    private val placementId: String,
    override val triggerCount: Int,
    override var instantAdDisplaying: Boolean,
    override var successiveLoading: Boolean,
): ManagerFactory(), LifecycleObserver {

    override var preloadThreshold: Int = 1
    override var debuggingPolicy: DebuggingPolicy = DebuggingPolicy.Ignore
    /**
     * Holds the last successfully loaded ad; it is null until onAdLoaded runs and again after
     * destroyAd.
     */
    var admobInterstitial: InterstitialAd? = null

    override fun createAd() {
    }

    override fun loadAd(adListener: AdListener) {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(context, placementId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                admobInterstitial = ad
                // The callback is attached before onAdLoaded is reported, so an ad shown straight
                // from that notification still reports display and dismissal.
                admobInterstitial!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        adListener.onAdDismissed()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    }

                    override fun onAdShowedFullScreenContent() {
                        adListener.onAdDisplayed()
                    }
                }
                adListener.onAdLoaded()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Load failures reach the listener as a generic Exception whose message is the
                // text of the error's cause.
                adListener.onAdLoadingFailed(Exception(adError.getCause().toString()))
            }
        })
    }

    override fun showAd() {
        if (admobInterstitial != null) {
            admobInterstitial!!.show(context as Activity)
        }
    }

    override fun clearAd() {
        if (admobInterstitial != null) {
            // Only the callback is removed and the ad is kept, so a later showAd still displays it
            // but no longer reports display or dismissal to the listener.
            admobInterstitial!!.fullScreenContentCallback = null
        }
    }

    override fun destroyAd() {
        if (admobInterstitial != null) {
            // After this, showAd does nothing until another load succeeds.
            admobInterstitial = null
        }
    }

}
