/*
 * Holds native ad settings (on/off, position, validity count, provider, background contrast), all
 * with defaults.
 */
package com.evrodex.tvguideengine.domain.domainmodel

data class Native(
    var enabled: Boolean = true,
    var adPosition: Int = 3,
    var validityCount: Int = 2,
    var provider: String = "fan",
    var contrastedBackground: Boolean = false
)
