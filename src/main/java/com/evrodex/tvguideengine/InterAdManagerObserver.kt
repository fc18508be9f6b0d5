package com.evrodex.tvguideengine

import com.evrodex.common_ktx.lifecycle.DisposableObserver
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.twiceperfect.admanager.interstitial.InterstitialAdManager
import com.twiceperfect.admanager.interstitial.ManagerFactory

class InterAdManagerObserver(
    private val activity: MainActivity,
    private val managerFactory: ManagerFactory
) : (DisposableObserver, Boolean) -> Unit {
    /**
     * False values are ignored; the manager is created only once an ad reports loaded, gets the
     * enabled flag, then the observer is disposed.
     */
    override fun invoke(disposableObserver: DisposableObserver, adLoaded: Boolean) {
        if (adLoaded) {
            activity.interAdManager =
                InterstitialAdManager.newInstance(managerFactory, activity)
            activity.manageInterstitialAd(RemoteConfigRepository.adConfig.interstitial.enabled)
            disposableObserver.dispose()
        }
    }
}
