package com.evrodex.tvguideengine.domain.domainmodel

/**
 * Banner part of the remote ad config; backgroundColor is a Color.parseColor string.
 */
data class Banner(
    var enabled: Boolean = true,
    var provider: String = "fan",
    var backgroundColor: String = "#00000000"
)
