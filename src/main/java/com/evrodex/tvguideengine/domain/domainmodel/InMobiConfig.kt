/*
 * Holds the InMobi interstitial and banner placement ids; both default to -1 when not given.
 */
package com.evrodex.tvguideengine.domain.domainmodel

data class InMobiConfig(
    var interPlacementId: Long = -1,
    var bannerPlacementId: Long = -1
)
