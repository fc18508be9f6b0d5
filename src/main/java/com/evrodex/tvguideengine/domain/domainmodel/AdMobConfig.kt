package com.evrodex.tvguideengine.domain.domainmodel

import com.google.android.gms.ads.AdSize

/**
 * bannerAdSize matching is exact and case-sensitive, unlike provider names, so "BANNER" resolves
 * to SMART_BANNER.
 */
data class AdMobConfig(
    var interUnitId: String = "",
    var bannerUnitId: String = "",
    var nativeUnitId: String = "",
    var appOpenUnitId: String = "",
    var bannerAdSize: String = "smart_banner"
) {
    /**
     * Converts bannerAdSize string into AdMob's actual AdSize object.
     * Defaults to SMART_BANNER if the value is invalid or unrecognized.
     */
    val resolvedBannerAdSize: AdSize
        get() = when (bannerAdSize) {
            "banner" -> AdSize.BANNER
            "large_banner" -> AdSize.LARGE_BANNER
            "full_banner" -> AdSize.FULL_BANNER
            "fluid" -> AdSize.FLUID
            "smart_banner" -> AdSize.SMART_BANNER
            else -> AdSize.SMART_BANNER // fallback default
        }
}
