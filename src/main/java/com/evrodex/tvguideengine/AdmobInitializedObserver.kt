/*
 * Waits on an AdMob-initialized flag. False values are ignored; a true value builds the activity's
 * native AdMob dispenser from the remote ad config's native unit ID, then disposes the observer.
 */
package com.evrodex.tvguideengine

import com.evrodex.common_ktx.lifecycle.DisposableObserver
import com.evrodex.tvguideengine.ads.NativeAdmobAdDispenser
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository

class AdmobInitializedObserver(
    private val activity: MainActivity,
    private val repository: RemoteConfigRepository
) : (
    DisposableObserver,
    Boolean
) -> Unit {
    override fun invoke(disposableObserver: DisposableObserver, admobInitialized: Boolean) {
        if (admobInitialized) {
            activity.nativeAdmobDispenser = NativeAdmobAdDispenser(
                activity.baseContext,
                repository.adConfig.adMobConfig.nativeUnitId
            )
            disposableObserver.dispose()
        }
    }
}
