/*
 * Relays each full-screen event of an app-open ad to a ShowAdListener, one listener call per
 * event, and keeps no state of its own.
 */
package com.evrodex.tvguideengine.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.twiceperfect.admanager.appopen.ShowAdListener

/**
 * Passes the app-open ad's display events on to the manager's listener.
 */
class ShowAdFullScreenCallback(private val showAdListener: ShowAdListener) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        showAdListener.onAdShowed()
    }

    override fun onAdDismissedFullScreenContent() {
        showAdListener.onAdDismissed()
    }

    /**
     * A null adError still produces an Exception, with a null message, so the listener always
     * hears of the failure.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
        showAdListener.onAdFailedToShow(Exception(adError?.message))
    }
}
