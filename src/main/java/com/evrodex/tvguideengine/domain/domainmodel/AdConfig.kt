/*
 * Gathers per-format ad settings and per-network configs into one object whose fields all have
 * defaults; two getters turn the interstitial and banner provider strings into Provider values.
 */
package com.evrodex.tvguideengine.domain.domainmodel

import android.util.Log
import com.google.gson.Gson

data class AdConfig(
    var interstitial: Interstitial = Interstitial(),
    var native: Native = Native(),
    var banner: Banner = Banner(),
    var appOpen: AppOpen = AppOpen(),
    var adMobConfig: AdMobConfig = AdMobConfig(),
    var fanConfig: FanConfig = FanConfig(),
    var inMobiConfig: InMobiConfig = InMobiConfig()
) {

    val interstitialProvider: Provider
        get() =
            try {
                // Uppercasing makes the match case-insensitive; an unmatched name makes valueOf
                // throw, so the getter returns UNKNOWN.
                Provider.valueOf(interstitial.provider.uppercase())
            } catch (e: Exception) {
                Provider.UNKNOWN
            }

    val bannerProvider: Provider
        get() = try {
            Provider.valueOf(banner.provider.uppercase())
        } catch (e: Exception) {
            Provider.UNKNOWN
        }

    companion object {
        /**
         * Logs a default instance as JSON to show the config's expected shape.
         */
        fun printDefaultValueToJson() {
            val gson = Gson()
            val value = AdConfig()
            val json = gson.toJson(value)
            Log.d("AdConfig", json)
        }
    }
}
