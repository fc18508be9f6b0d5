package com.evrodex.tvguideengine

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.evrodex.common_ktx.lifecycle.disposableObserver
import com.evrodex.tvguideengine.ads.AdmobManagerFactory
import com.evrodex.tvguideengine.ads.FanManagerFactory
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.ui.common.RatingManager
import com.twiceperfect.admanager.interstitial.InterstitialAdManager
import com.twiceperfect.admanager.interstitial.ManagerFactory

/**
 * Runs when the remote config fetch completes. Success and failure both build the rating manager
 * and the interstitial ads from repository values; only the log line and isSynchronized differ.
 */
class RemoteConfigSyncListener<TResult>(
    private val repository: RemoteConfigRepository,
    private val activity: MainActivity
) : OnCompleteListener<TResult> {

    override fun onComplete(task: Task<TResult>) {

        // Stays null when the provider name is unknown, and then no interstitial manager is
        // created.
        var adsManagerFactory: ManagerFactory? = null

        if (task.isSuccessful) {

            Log.d("RemoteConfigRepository", "synchronize: operation succeeded")
            // The return values of these getters are discarded.
            RemoteConfigRepository.getAdConfig()
            RemoteConfigRepository.getInAppUpdatesConfig()
            RemoteConfigRepository.getGeneralConfig()
            RemoteConfigRepository.getAppRatingConfig()
            // Set only after the getters above have run.
            RemoteConfigRepository.isSynchronized = true

            val ratingPrefsListener = RatingPromptAction(activity)
            // Each completion replaces any earlier rating manager.
            activity.ratingManager = RatingManager(
                applicationContext = activity,
                minUseTimes = repository.appRatingConfig.minUseTimes,
                minUseDays = repository.appRatingConfig.minUseDays,
                repromptMinDays = repository.appRatingConfig.repromptMinDays,
                repromptForLaterVersionsOnly = repository.appRatingConfig.repromptForLaterVersionsOnly
            )
            activity.ratingManager?.onPrompted(ratingPrefsListener)
            // Posted on the main looper, so the prompt runs on the UI thread after
            // promptDelayMillis whichever thread delivers this callback.
            Handler(Looper.getMainLooper()).postDelayed(
                RatingDelayedPrompt(activity),
                repository.appRatingConfig.promptDelayMillis
            )

            // Provider names match regardless of case.
            when (repository.adConfig.interstitial.provider.lowercase()) {
                "admob" -> {
                    // useTestAd is fixed to true for both providers.
                    adsManagerFactory = AdmobManagerFactory(
                        activity,
                        repository.adConfig.adMobConfig.interUnitId,
                        repository.adConfig.interstitial.triggerCount,
                        useTestAd = true,
                        manageAutomatically = true
                    )
                }
                "fan" -> {
                    adsManagerFactory = FanManagerFactory(
                        activity,
                        repository.adConfig.fanConfig.interPlacementId,
                        repository.adConfig.interstitial.triggerCount,
                        useTestAd = true,
                        manageAutomatically = true
                    )
                }
                else -> {}
            }

            if (adsManagerFactory != null) {
                // If ad initialization has not been reported yet, the manager is created later by
                // the observer; otherwise it is created right away.
                if (activity.uiViewModel.onAdmobInitialized.value != true) {
                    disposableObserver(
                        activity.uiViewModel.onAdmobInitialized, activity, AdmobInitializedObserver(activity, adsManagerFactory)
                    )
                } else {
                    activity.interAdManager = InterstitialAdManager.newInstance(adsManagerFactory, activity)
                }
            }

        } else {
            Log.d("RemoteConfigRepository", "synchronize: operation failed !")
            // On failure the repository's current values are still used for ratings and ads.
            RemoteConfigRepository.isSynchronized = false
            val ratingPrefsListener = RatingPromptAction(activity)
            activity.ratingManager = RatingManager(
                applicationContext = activity,
                minUseTimes = repository.appRatingConfig.minUseTimes,
                minUseDays = repository.appRatingConfig.minUseDays,
                repromptMinDays = repository.appRatingConfig.repromptMinDays,
                repromptForLaterVersionsOnly = repository.appRatingConfig.repromptForLaterVersionsOnly
            )
            activity.ratingManager?.onPrompted(ratingPrefsListener)
            Handler(Looper.getMainLooper()).postDelayed(
                RatingDelayedPrompt(activity),
                repository.appRatingConfig.promptDelayMillis
            )

            when (repository.adConfig.interstitial.provider.lowercase()) {
                "admob" -> {
                    adsManagerFactory = AdmobManagerFactory(
                        activity,
                        repository.adConfig.adMobConfig.interUnitId,
                        repository.adConfig.interstitial.triggerCount,
                        useTestAd = true,
                        manageAutomatically = true
                    )
                }
                "fan" -> {
                    adsManagerFactory = FanManagerFactory(
                        activity,
                        repository.adConfig.fanConfig.interPlacementId,
                        repository.adConfig.interstitial.triggerCount,
                        useTestAd = true,
                        manageAutomatically = true
                    )
                }
                else -> {}
            }

            if (adsManagerFactory != null) {
                if (activity.uiViewModel.onAdmobInitialized.value != true) {
                    disposableObserver(
                        activity.uiViewModel.onAdmobInitialized, activity, AdmobInitializedObserver(activity, adsManagerFactory)
                    )
                } else {
                    activity.interAdManager = InterstitialAdManager.newInstance(adsManagerFactory, activity)
                }
            }
        }
        // Runs on both paths, possibly before a deferred ad manager exists.
        activity.manageInterstitialAd(repository.adConfig.interstitial.enabled)
    }

}
