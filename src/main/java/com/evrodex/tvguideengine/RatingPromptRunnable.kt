/*
 * Asks the activity's rating manager, if set, to prompt when eligible.
 */
package com.evrodex.tvguideengine

class RatingPromptRunnable(val activity: MainActivity) : Runnable {
    override fun run() {
        activity.ratingManager?.promptIfEligible()
    }

}
