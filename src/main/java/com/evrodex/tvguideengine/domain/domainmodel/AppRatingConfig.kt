/*
 * Rating-prompt thresholds read from snake_case JSON keys via SerializedName; the defaults are 3
 * uses, 2 days, 30 days between reprompts and a 2000 ms delay.
 */
package com.evrodex.tvguideengine.domain.domainmodel

import com.google.gson.annotations.SerializedName

data class AppRatingConfig(
    @SerializedName("min_use_times") var minUseTimes: Int = 3,
    @SerializedName("min_use_days") var minUseDays: Int = 2,
    @SerializedName("reprompt_min_days") var repromptMinDays: Int = 30,
    @SerializedName("reprompt_for_later_versions_only") var repromptForLaterVersionsOnly: Boolean = true,
    @SerializedName("prompt_delay_millis") var promptDelayMillis: Long = 2000
)
