/*
 * Holds general settings, and favoriteLimitCount is read from the JSON key favorite_limit_count.
 */
package com.evrodex.tvguideengine.domain.domainmodel

import com.google.gson.annotations.SerializedName

data class GeneralConfig(
    @SerializedName("favorite_limit_count")
    var favoriteLimitCount: Int = 4,

    var enableUxCam: Boolean = false
)
