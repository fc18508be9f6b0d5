/*
 * Shows an interstitial ad from the Facebook or InMobi SDK on every triggerCount-th call to
 * requestAd, and starts a load one call early so the ad is usually ready when its turn comes.
 * Setting a placement id creates that provider's ad object; until then every load or show for that
 * provider returns without effect. Both providers share one isLoading flag and one showWhenLoaded
 * flag. showAd sets showWhenLoaded when no ad is ready, and the load callbacks clear isLoading and
 * show the ad if that flag is set.
 */
package com.evrodex.tvguideengine.helper

import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.evrodex.tvguideengine.domain.domainmodel.Provider

/**
 * [AdManager] accepts [fanPlacementId], [inMobiPlacementId] and [triggerCount].
 * Based on [requestAd] calls new ads can either be loaded or displayed.
 */
class AdManager(private val context: Context) {

    /**
     * Number of requestAd calls per shown ad; with 4, call 3 starts loading and call 4 shows.
     */
    var triggerCount = 4

    var fanPlacementId: String = ""
        set(value) {
            field = value
            // Each assignment replaces the ad object, so an ad loaded under the earlier id is no
            // longer consulted.
            fanInterstitialAd = InterstitialAd(context, field)
        }

    var inMobiPlacementId: Long = -1
        set(value) {
            field = value
            inMobiInterstitial = InMobiInterstitial(context, inMobiPlacementId, InMobiAdListener())
        }

    private var fanInterstitialAd: InterstitialAd? = null
    private var inMobiInterstitial: InMobiInterstitial? = null

    private var currentCount = 0
    private var isLoading = false
    private var showWhenLoaded = false

    /**
     * Load callbacks for the Facebook ad; only errors and successful loads touch the shared flags.
     */
    private val listener = object : InterstitialAdListener {

        override fun onAdClicked(ad: Ad?) {}
        override fun onInterstitialDisplayed(ad: Ad?) {}
        override fun onInterstitialDismissed(ad: Ad?) {}
        override fun onLoggingImpression(ad: Ad?) {}

        override fun onError(ad: Ad?, error: AdError?) {
            isLoading = false
            showWhenLoaded = false
        }

        // A show that showAd deferred happens here, once the pending load completes.
        override fun onAdLoaded(ad: Ad?) {
            isLoading = false
            if (showWhenLoaded) {
                fanInterstitialAd?.show()
                showWhenLoaded = false
            }
        }
    }

    inner class InMobiAdListener : InterstitialAdEventListener() {

        override fun onAdLoadFailed(p0: InMobiInterstitial?, p1: InMobiAdRequestStatus?) {
            super.onAdLoadFailed(p0, p1)
            isLoading = false
            showWhenLoaded = false
        }

        override fun onAdLoadSucceeded(p0: InMobiInterstitial?) {
            super.onAdLoadSucceeded(p0)
            isLoading = false
            if (showWhenLoaded) {
                inMobiInterstitial?.show()
                showWhenLoaded = false
            }
        }
    }

    private fun startAdLoadingFan() {
        fanInterstitialAd?.run {
            loadAd(buildLoadAdConfig().withAdListener(listener).build())
        }
        isLoading = true
    }

    private fun startAdLoadingInMobi() {
        inMobiInterstitial?.load()
        isLoading = true
    }

    /**
     * Starts a load one call before the ad is due and cancels any pending show; a missing ad
     * object or another provider leaves the flags unchanged.
     */
    private fun prepareAd(provider: Provider) {
        when (provider) {
            Provider.INMOBI -> {
                inMobiInterstitial ?: return
                startAdLoadingInMobi()
            }
            Provider.FAN -> {
                fanInterstitialAd ?: return
                startAdLoadingFan()
            }
            else -> {
                return
            }
        }
        showWhenLoaded = false
    }

    /**
     * Shows at once when the ad is ready. Otherwise it marks showWhenLoaded so the load callback
     * shows the ad, starting a load first if none is running.
     */
    private fun showAd(provider: Provider) {
        when (provider) {
            Provider.INMOBI -> {
                inMobiInterstitial ?: return
                when {
                    inMobiInterstitial?.isReady == true -> inMobiInterstitial?.show()
                    isLoading -> showWhenLoaded = true
                    else -> {
                        startAdLoadingInMobi()
                        showWhenLoaded = true
                    }
                }
            }
            Provider.FAN -> {
                fanInterstitialAd ?: return
                when {
                    // A loaded Facebook ad is shown only if it has not been invalidated; an
                    // invalidated one falls through to the loading branches.
                    fanInterstitialAd?.isAdLoaded == true
                            && fanInterstitialAd?.isAdInvalidated == false ->  fanInterstitialAd?.show()
                    isLoading -> showWhenLoaded = true
                    else -> {
                        startAdLoadingFan()
                        showWhenLoaded = true
                    }
                }
            }
            else -> {
                return
            }
        }
    }

    /**
     * Counts calls. Example with triggerCount 4: calls 1 and 2 do nothing, call 3 prepares, and
     * call 4 resets the count and shows. With triggerCount 1 the prepare step never runs, since
     * the count is already 1 after incrementing.
     */
    fun requestAd(provider: Provider) {
        currentCount += 1

        // ad has not been requested, yet
        if (currentCount < triggerCount) {
            if (currentCount == triggerCount - 1) prepareAd(provider)

        } else if (triggerCount == currentCount) {
            currentCount = 0
            showAd(provider)

        // the count is already past the trigger count
        } else if (currentCount > triggerCount) {
            // Reached only when triggerCount has been lowered below the running count; the count
            // restarts without showing an ad.
            currentCount = 0
        }
    }
}
