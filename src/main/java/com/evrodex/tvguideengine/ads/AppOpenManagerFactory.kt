/*
 * Loads and shows one app-open ad for the app-open ManagerFactory contract. fetchAd starts a
 * portrait load and keeps the ad on success, which makes isAdAvailable true. showAd wraps the
 * listener in a ShowAdFullScreenCallback and shows the kept ad. clearAd forgets the ad, so
 * availability is false until the next successful fetch.
 */
package com.evrodex.tvguideengine.ads

import android.app.Activity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.twiceperfect.admanager.appopen.LoadAdListener
import com.twiceperfect.admanager.appopen.ManagerFactory
import com.twiceperfect.admanager.appopen.ShowAdListener
import com.twiceperfect.admanager.appopen.ShowAdStrategy
import com.twiceperfect.debugging.DebuggingPolicy

class AppOpenManagerFactory(
    override var showAdStrategy: ShowAdStrategy,
    override var coldStartPostDelayMillis: Long,
    private val appOpenId: String
): ManagerFactory {

    private var appOpenAd: AppOpenAd? = null
    /**
     * The load callback is stored in a field, so the latest one stays reachable after fetchAd
     * returns; each fetch replaces it.
     */
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    override var dismissAdWhenBackgrounded: Boolean = true

    override fun clearAd() {
        appOpenAd = null
    }

    override val debuggingPolicy: DebuggingPolicy
        get() = DebuggingPolicy.Ignore

    override fun fetchAd(loadAdListener: LoadAdListener, activity: Activity) {
        val adRequest = getAdRequest()

        loadCallback =
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    super.onAdLoaded(ad)
                    appOpenAd = ad
                    loadAdListener.onAdLoaded()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    // Failures reach the listener as a plain Exception that carries only the
                    // error's message.
                    loadAdListener.onAdFailedToLoad(Exception(loadAdError.message))
                }
            }
        // The !! cannot fail here, because loadCallback was assigned just above.
        AppOpenAd.load(activity, appOpenId, adRequest, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback!!)
    }

    override fun isAdAvailable(): Boolean {
        return appOpenAd != null
    }

    override fun showAd(showAdListener: ShowAdListener, activity: Activity) {
        // With no ad loaded, both null-checked calls are skipped and the listener gets no callback
        // at all.
        appOpenAd?.fullScreenContentCallback = ShowAdFullScreenCallback(showAdListener)
        appOpenAd?.show(activity)
    }

    private fun getAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }
}
