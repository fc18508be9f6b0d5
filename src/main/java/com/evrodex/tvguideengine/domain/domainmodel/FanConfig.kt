/*
 * Holds three placement id strings, named inter, banner and native, each empty by default.
 */
package com.evrodex.tvguideengine.domain.domainmodel

data class FanConfig(
        var interPlacementId: String = "",
        var bannerPlacementId: String = "",
        var nativePlacementId: String = ""
)
