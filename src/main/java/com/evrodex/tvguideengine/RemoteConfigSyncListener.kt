/*
 * Handles completion of a remote config sync task and sets up rating prompts and interstitial ads
 * from the repository's configs. Both outcomes build a new RatingManager, schedule a delayed
 * rating prompt on the main looper and choose an ad manager factory by provider name. Success
 * first reloads every config section and marks the repository synchronized. Failure marks it
 * unsynchronized and uses the configs the repository already holds. The interstitial manager is
 * either created at once or deferred until the ad SDK reports initialization, and the enabled flag
 * is applied last.
 */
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

class RemoteConfigSyncListener<TResult>(
    private val repository: RemoteConfigRepository,
    private val activity: MainActivity
) : OnCompleteListener<TResult> {

    override fun onComplete(task: Task<TResult>) {

        // This stays null when the provider matches neither name, so no interstitial manager is
        // created.
        var adsManagerFactory: ManagerFactory? = null

        if (task.isSuccessful) {

            Log.d("RemoteConfigRepository", "synchronize: operation succeeded")
            // Each section is parsed again from the freshly activated values.
            RemoteConfigRepository.loadAdConfig()
            RemoteConfigRepository.loadInAppUpdatesConfig()
            RemoteConfigRepository.loadGeneralConfig()
            RemoteConfigRepository.loadAppRatingConfig()
            // Set only after the loaders above have run.
            RemoteConfigRepository.isSynchronized = true

            // Each completion replaces any rating manager the activity already had.
            activity.ratingManager = RatingManager(
                context = activity,
                minUseTimes = repository.appRatingConfig.minUseTimes,
                minDays = repository.appRatingConfig.minUseDays,
                minDaysReprompt = repository.appRatingConfig.repromptMinDays,
                repromptForDifferentVersionOnly = repository.appRatingConfig.repromptForLaterVersionsOnly
            )
            activity.ratingManager?.onPrompted(ShowGoogleRatingFlowLogger(activity))
            // The prompt is posted to the main thread after promptDelayMillis, whatever thread
            // this callback runs on.
            Handler(Looper.getMainLooper()).postDelayed(
                RatingPromptRunnable(activity),
                repository.appRatingConfig.promptDelayMillis
            )

            // Lowercasing lets "AdMob" or "FAN" match. Any other value, including an empty one,
            // falls to the else branch.
            when (repository.adConfig.interstitial.provider.lowercase()) {
                "admob" -> {
                    // instantAdDisplaying and successiveLoading are fixed to true for both providers.
                    adsManagerFactory = AdmobManagerFactory(
                        activity,
                        repository.adConfig.adMobConfig.interUnitId,
                        repository.adConfig.interstitial.triggerCount,
                        instantAdDisplaying = true,
                        successiveLoading = true
                    )
                }
                "fan" -> {
                    adsManagerFactory = FanManagerFactory(
                        activity,
                        repository.adConfig.fanConfig.interPlacementId,
                        repository.adConfig.interstitial.triggerCount,
                        instantAdDisplaying = true,
                        successiveLoading = true
                    )
                }
                else -> {}
            }

            if (adsManagerFactory != null) {
                // A check for != true catches both false and a value not yet set. The observer
                // then creates the manager once the flag is emitted.
                if (activity.uiViewModel.onAdmobInitialized.value != true) {
                    activity.uiViewModel.onAdmobInitialized.disposableObserver(
                        activity, InterAdManagerObserver(activity, adsManagerFactory)
                    )
                } else {
                    // The SDK is already initialized, so the manager is built right away.
                    activity.interAdManager = InterstitialAdManager.newInstance(adsManagerFactory, activity)
                }
            }

        } else {
            Log.d("RemoteConfigRepository", "synchronize: operation failed !")
            // The configs are not reloaded on this path, so everything below reads the
            // repository's current values.
            RemoteConfigRepository.isSynchronized = false
            activity.ratingManager = RatingManager(
                context = activity,
                minUseTimes = repository.appRatingConfig.minUseTimes,
                minDays = repository.appRatingConfig.minUseDays,
                minDaysReprompt = repository.appRatingConfig.repromptMinDays,
                repromptForDifferentVersionOnly = repository.appRatingConfig.repromptForLaterVersionsOnly
            )
            activity.ratingManager?.onPrompted(ShowGoogleRatingFlowLogger(activity))
            Handler(Looper.getMainLooper()).postDelayed(
                RatingPromptRunnable(activity),
                repository.appRatingConfig.promptDelayMillis
            )

            when (repository.adConfig.interstitial.provider.lowercase()) {
                "admob" -> {
                    adsManagerFactory = AdmobManagerFactory(
                        activity,
                        repository.adConfig.adMobConfig.interUnitId,
                        repository.adConfig.interstitial.triggerCount,
                        instantAdDisplaying = true,
                        successiveLoading = true
                    )
                }
                "fan" -> {
                    adsManagerFactory = FanManagerFactory(
                        activity,
                        repository.adConfig.fanConfig.interPlacementId,
                        repository.adConfig.interstitial.triggerCount,
                        instantAdDisplaying = true,
                        successiveLoading = true
                    )
                }
                else -> {}
            }

            if (adsManagerFactory != null) {
                if (activity.uiViewModel.onAdmobInitialized.value != true) {
                    activity.uiViewModel.onAdmobInitialized.disposableObserver(
                        activity, InterAdManagerObserver(activity, adsManagerFactory)
                    )
                } else {
                    activity.interAdManager = InterstitialAdManager.newInstance(adsManagerFactory, activity)
                }
            }
        }
        // Runs on both paths; a manager created later gets the flag from InterAdManagerObserver.
        activity.manageInterstitialAd(repository.adConfig.interstitial.enabled)
    }

}
