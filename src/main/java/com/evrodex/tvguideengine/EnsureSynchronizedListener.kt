/*
 * Handles completion of the remote-config synchronization task by recording whether it succeeded,
 * applying the interstitial setting to the activity and setting up a native ad dispenser. Both
 * branches do the same ad setup and differ only in the log line, the synchronized flag and the
 * success-only reading of each config. Native ads are set up only when they are enabled in config,
 * an account type is known and the user is not premium. For "admob" the dispenser is built at once
 * if AdMob is already initialized, otherwise an AdmobInitializedObserver is registered to build it
 * later. "fan" builds a NativeAdDispenser immediately.
 */
package com.evrodex.tvguideengine

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.evrodex.common_ktx.lifecycle.disposableObserver
import com.evrodex.tvguideengine.ads.NativeAdDispenser
import com.evrodex.tvguideengine.ads.NativeAdmobAdDispenser
import com.evrodex.tvguideengine.billing.AccountType
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository

class EnsureSynchronizedListener<TResult>(
    private val repository: RemoteConfigRepository,
    private val activity: MainActivity,
    private val accountType: AccountType?
) : OnCompleteListener<TResult?> {
    override fun onComplete(task: Task<TResult?>) {
        if (task.isSuccessful) {
            Log.d("RemoteConfigRepository", "synchronize: operation succeeded")
            // Read each config once after synchronizing
            RemoteConfigRepository.adConfig
            RemoteConfigRepository.inAppUpdatesConfig
            RemoteConfigRepository.generalConfig
            RemoteConfigRepository.appRatingConfig
            // Set true only after the config reads above; the failure branch sets it false
            // instead.
            RemoteConfigRepository.isSynchronized = true
            activity.manageInterstitialAd(repository.adConfig.interstitial.enabled)
            if (repository.adConfig.native.enabled && accountType != null && !activity.subscriptionStateViewModel.isSubscribedToPremium) {
                // Provider names are matched exactly, so any other string, including one in
                // different case, creates no dispenser.
                when (repository.adConfig.native.provider) {
                    "admob" -> {
                        // Comparing with true treats a null value like false, so the observer path
                        // is taken.
                        if(activity.uiViewModel.onAdmobInitialized.value == true){
                            activity.nativeAdmobDispenser = NativeAdmobAdDispenser(
                                activity.baseContext,
                                repository.adConfig.adMobConfig.nativeUnitId
                            )
                        }
                        else{
                            // Defers to AdmobInitializedObserver, which builds this same dispenser
                            // once the flag turns true.
                            activity.uiViewModel.onAdmobInitialized.disposableObserver(activity,AdmobInitializedObserver(activity, repository))
                        }
                    }
                    "fan" -> activity.nativeAdDispenser = NativeAdDispenser(
                        activity.applicationContext,
                        repository.adConfig.fanConfig.nativePlacementId,
                        repository.adConfig.native.validityCount
                    )
                }
            }
        } else {
            Log.d("RemoteConfigRepository", "synchronize: operation failed !")
            // On failure, interstitial and native setup still run and read the repository's
            // current ad config.
            RemoteConfigRepository.isSynchronized = false
            activity.manageInterstitialAd(repository.adConfig.interstitial.enabled)
            if (repository.adConfig.native.enabled && accountType != null && !activity.subscriptionStateViewModel.isSubscribedToPremium) {
                when (repository.adConfig.native.provider) {
                    "admob" -> {
                        if(activity.uiViewModel.onAdmobInitialized.value == true){
                            activity.nativeAdmobDispenser = NativeAdmobAdDispenser(
                                activity.baseContext,
                                repository.adConfig.adMobConfig.nativeUnitId
                            )
                        }
                        else{
                            activity.uiViewModel.onAdmobInitialized.disposableObserver(activity,AdmobInitializedObserver(activity, repository))
                        }
                    }
                    "fan" -> activity.nativeAdDispenser = NativeAdDispenser(
                        activity.applicationContext,
                        repository.adConfig.fanConfig.nativePlacementId,
                        repository.adConfig.native.validityCount
                    )
                }
            }
        }
    }

}
