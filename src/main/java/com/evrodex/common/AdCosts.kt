package com.evrodex.common

import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository

/*
 * What a user action counts toward the next interstitial (InterstitialAdManager.requestAd): light, medium or
 * heavy, as the remote ad config (ad_config_v3, interstitial costLight/costMedium/costHigh) sets it.
 */
val INTER_AD_ACTION_COST_LIGHT: Int get() = RemoteConfigRepository.adConfig.interstitial.costLight
val INTER_AD_ACTION_COST_MEDIUM: Int get() = RemoteConfigRepository.adConfig.interstitial.costMedium
val INTER_AD_ACTION_COST_HIGH: Int get() = RemoteConfigRepository.adConfig.interstitial.costHigh
