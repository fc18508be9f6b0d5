/*
 * Logs a parameterless Firebase Analytics event marking that the Google rating flow is shown,
 * whether invoked or called directly.
 */
package com.evrodex.tvguideengine

import com.google.firebase.analytics.FirebaseAnalytics
import com.evrodex.common.logNoParamsEvent

class ShowGoogleRatingFlowLogger(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        logRatingFlowEvent()
    }

    fun logRatingFlowEvent() {
        FirebaseAnalytics.getInstance(activity).logNoParamsEvent(
            "show_google_rating_flow"
        )
    }
}
