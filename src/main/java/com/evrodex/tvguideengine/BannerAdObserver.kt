/*
 * Waits on an AdMob-initialized flag. False values are ignored; a true value attaches an AdMob
 * banner to the activity's banner container using the given ad config, then disposes the observer.
 */
package com.evrodex.tvguideengine

import android.widget.FrameLayout
import com.evrodex.common_ktx.lifecycle.DisposableObserver
import com.evrodex.tvguideengine.ads.BannerViewGenerator
import com.evrodex.tvguideengine.domain.domainmodel.AdConfig

class BannerAdObserver(private val activity: MainActivity, private val adConfig: AdConfig):(DisposableObserver,Boolean)->Unit {

    override fun invoke(disposableObserver: DisposableObserver, admobInitialized: Boolean) {
        if (admobInitialized) {
            BannerViewGenerator.getAdmobBanner(
                activity, adConfig, activity.findViewById<FrameLayout>(
                    R.id.adBannerContainer
                )
            )
            disposableObserver.dispose()
        }
    }
}
