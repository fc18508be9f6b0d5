/*
 * Holds in-app update settings, each with a default, read under the snake_case JSON names given by
 * SerializedName.
 */
package com.evrodex.tvguideengine.domain.domainmodel

import com.google.gson.annotations.SerializedName

/**
 * rePromptAfter maps from the key re_prompt, and the three staleness fields all default to 2.
 */
data class InAppUpdatesConfig(
    @SerializedName("override_priority")
    var overridePriority: Boolean = true,
    @SerializedName("update_priority")
    var updatePriority: Int = 3,
    @SerializedName("priority_staleness_4")
    var priorityStaleness4: Int = 2,
    @SerializedName("priority_staleness_2")
    var priorityStaleness2: Int = 2,
    @SerializedName("priority_staleness_1")
    var priorityStaleness1: Int = 2,
    @SerializedName("re_prompt")
    var rePromptAfter: Int = 30
)
