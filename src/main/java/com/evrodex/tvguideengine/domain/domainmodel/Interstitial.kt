/*
 * Holds interstitial ad settings (on/off, postponed action, trigger count, provider and three cost
 * levels), each with a default.
 */
package com.evrodex.tvguideengine.domain.domainmodel

data class Interstitial(
    var enabled: Boolean = true,
    var postponedAction: Boolean = true,
    var triggerCount: Int = 8,
    var provider: String = "fan",
    var costLight: Int = 1,
    var costMedium: Int = 2,
    var costHigh: Int = 3
)
