/*
 * Drives an Audience Network interstitial through the interstitial ManagerFactory contract.
 * createAd must run first: it builds the InterstitialAd that loadAd configures and loads, and that
 * showAd displays. The listener set in loadAd forwards display, dismiss, load and error events to
 * the AdListener, and it logs clicks to Firebase Analytics as an "interstitial_ad_click" event.
 * destroyAd releases the ad and clears the reference, so createAd is needed again before the next
 * load.
 */
package com.evrodex.tvguideengine.ads

import android.content.Context
import android.util.Log

import androidx.lifecycle.LifecycleObserver

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrodex.common.logNoParamsEvent
import com.twiceperfect.admanager.interstitial.AdListener
import com.twiceperfect.admanager.interstitial.ManagerFactory
import com.twiceperfect.debugging.DebuggingPolicy

class FanManagerFactory(
    val context: Context,
    private val placementId: String,
    override val triggerCount: Int,
    override var instantAdDisplaying: Boolean,
    override var successiveLoading: Boolean,
): ManagerFactory(), LifecycleObserver {
    override var debuggingPolicy: DebuggingPolicy = DebuggingPolicy.Ignore
    private var fanInterstitial: InterstitialAd? = null
    override var preloadThreshold: Int = 1

    override fun createAd() {
        fanInterstitial = InterstitialAd(context, placementId)
    }

    override fun loadAd(adListener: AdListener) {
        // If createAd has not run, fanInterstitial is null and the whole load is skipped without
        // any call to adListener.
        fanInterstitial?.apply {
            val adConfig = buildLoadAdConfig()
                ?.withAdListener(object : InterstitialAdListener {
                    override fun onInterstitialDisplayed(p0: Ad?) {
                        adListener.onAdDisplayed()
                    }

                    override fun onInterstitialDismissed(p0: Ad?) {
                        adListener.onAdDismissed()
                    }

                    override fun onError(p0: Ad?, adError: AdError?) {
                        // Every SDK error is reported as a loading failure; a null error gives an
                        // Exception with a null message.
                        adListener.onAdLoadingFailed(Exception(adError?.errorMessage))
                    }

                    override fun onAdLoaded(p0: Ad?) {
                        adListener.onAdLoaded()
                    }

                    override fun onAdClicked(p0: Ad?) {
                        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                        firebaseAnalytics.logNoParamsEvent("interstitial_ad_click")
                        Log.d("FanManagerFactory", "Ad clicked")
                    }

                    override fun onLoggingImpression(p0: Ad?) {
                    }
                })
                ?.build()

            // Inside apply this resolves to the InterstitialAd's own loadAd taking the built
            // config, not to this class's loadAd(AdListener), because the lambda's receiver is
            // searched first.
            loadAd(adConfig)
        }
    }

    override fun showAd() {
        // Nothing is shown if createAd never ran or the SDK has marked the ad invalidated.
        if (fanInterstitial == null || fanInterstitial!!.isAdInvalidated) {
            return
        }
        fanInterstitial?.show()
    }

    override fun clearAd() {

    }

    override fun destroyAd() {
        if (fanInterstitial != null) {
            // destroy releases the SDK's resources before the reference is dropped.
            fanInterstitial?.destroy()
        }
        fanInterstitial = null
    }

}
