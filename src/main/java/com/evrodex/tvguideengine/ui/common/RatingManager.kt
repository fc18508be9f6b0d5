/*
 * Decides when to show the Play in-app review flow, keeping counts and timestamps in a private
 * SharedPreferences file where -1 marks an unset value. Each construction records one use and
 * stores the first-use time once. promptIfEligible checks the thresholds, and after the flow
 * completes it resets the use count and stamps the time and version. The context passed in must be
 * an Activity, because it is cast for launching the flow.
 */
package com.evrodex.tvguideengine.ui.common

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.android.play.core.review.ReviewManagerFactory
import com.evrodex.common.logD
import java.util.concurrent.TimeUnit

class RatingManager(
    private val context: Context,
    private val minUseTimes: Int = 1,
    private val minDays: Int = 1,
    private val minDaysReprompt: Int = 1,
    private val repromptForDifferentVersionOnly: Boolean = false,
) {
    /**
     * Preferences and the review manager use the application context; the original context is kept
     * for package lookup and the Activity cast.
     */
    private val applicationContext: Context = context.applicationContext

    /**
     * The getter looks the file up on every access, so each property below reads the current
     * stored value.
     */
    private val ratingPref: SharedPreferences
        get() = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private val versionCode: Int
        get() {
            // Stays -1 if the package lookup throws. With repromptForDifferentVersionOnly, a
            // stored -1 is then not less than -1, so no reprompt is allowed.
            var versionCode = -1
            try {
                versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            } catch (e: Exception) {
                // ignore
            }

            return versionCode
        }
    private val lastRatedVersionCode: Int
        get() = ratingPref.getInt(PREF_KEY_LAST_RATED_VERSION_CODE, -1)

    private val currentUseTimes: Int
        get() = ratingPref.getInt(PREF_KEY_USE_TIMES, 0)

    private val firstUseTimeMillis: Long
        get() = ratingPref.getLong(PREF_KEY_FIRST_USE_TIME, -1)

    private val lastRatingTimeMillis: Long
        get() = ratingPref.getLong(PREF_KEY_LAST_RATING_TIME_MILLIS, -1)

    /**
     * First-prompt branch: with minDays 1 and a first use 30 hours ago, 108,000,000 > 86,400,000
     * ms, so the prompt is eligible once uses reach minUseTimes. The comparison is strict, so
     * exactly one day is not enough.
     */
    private fun isEligibleForRating(): Boolean {
        return if(lastRatingTimeMillis == -1L) {
            firstUseTimeMillis > -1
                    && System.currentTimeMillis() - firstUseTimeMillis > timeUnit.toMillis(minDays.toLong())
                    && currentUseTimes >= minUseTimes
        } else {
            // Reprompt branch: counts time since the last prompt and the uses since markAsShown
            // reset them, optionally also requiring a newer version code.
            System.currentTimeMillis() - lastRatingTimeMillis > timeUnit.toMillis(minDaysReprompt.toLong())
                    && currentUseTimes >= minUseTimes
                    && (!repromptForDifferentVersionOnly || lastRatedVersionCode < versionCode)
        }
    }

    private fun markOneUse() {
        // The first-use time is written only once; later uses only bump the count.
        if (firstUseTimeMillis == -1L) {
            ratingPref.edit {
                putLong(PREF_KEY_FIRST_USE_TIME, System.currentTimeMillis())
            }
        }
        incrementUseTimes()
    }

    private fun incrementUseTimes() {
        ratingPref.edit {
            putInt(PREF_KEY_USE_TIMES, currentUseTimes + 1)
        }
    }

    /**
     * Resetting the count to 0 means minUseTimes must be reached again before a reprompt.
     */
    private fun markAsShown() {
        ratingPref.edit {
            putLong(PREF_KEY_LAST_RATING_TIME_MILLIS, System.currentTimeMillis())
            putInt(PREF_KEY_LAST_RATED_VERSION_CODE, versionCode)
            putInt(PREF_KEY_USE_TIMES, 0)
        }
    }

    private fun showGoogleRatingFlow(completeListener: (Boolean) -> Unit) {
        val manager = ReviewManagerFactory.create(applicationContext)
        val request = manager.requestReviewFlow()
        // On success, completeListener(true) runs whenever the launch task completes, without
        // checking that task's result. A failed request reports false.
        request.addOnCompleteListener {
            if (it.isSuccessful) {
                val reviewInfo = it.result
                logD("ratingManager: review info successful")
                // Throws ClassCastException if this manager was built with a non-Activity context.
                val flow = manager.launchReviewFlow(context as Activity, reviewInfo)
                flow.addOnCompleteListener {
                    completeListener(true)
                    logD("ratingManager: flow shown")
                }
            } else {
                completeListener(false)
                logD("ratingManager: there was a problem with google flow")
            }
        }
    }

    /**
     * logInternals runs at once, before the asynchronous flow completes, so it logs the values
     * from before the prompt.
     */
    fun promptIfEligible() {
        if(isEligibleForRating()) {
            showGoogleRatingFlow {
                // On failure nothing is stored, so the next call tries again.
                if(it) {
                    onPrompted?.invoke()
                    markAsShown()
                }
            }
        }
        logInternals()
    }

    /**
     * Only one callback is kept; a later onPrompted call replaces the earlier one.
     */
    private var onPrompted: (() -> Unit)? = null
    fun onPrompted(block: () -> Unit) {
        onPrompted = block
    }

    /**
     * Every construction counts as a use, so creating the manager once per launch counts launches.
     */
    init {
        markOneUse()
        logInternals()
    }

    private fun logInternals() {
        logD("ratingManager:  currentUseTimes:$currentUseTimes" +
                "  |  firstUseTime:$firstUseTimeMillis" +
                "  |  lastUseTime: $lastRatingTimeMillis" +
                "  |  lastVersionCode: $lastRatedVersionCode")
        logD("ratingManager:  minUseTimes:$minUseTimes" +
                "  |  minDays:$minDays" +
                "  |  repromptDays: $minDaysReprompt" +
                "  |  repromptForLater: $repromptForDifferentVersionOnly")
    }

    companion object {
        private const val PREF_NAME = "rating_manager"

        private const val PREF_KEY_USE_TIMES = "use_times"
        private const val PREF_KEY_FIRST_USE_TIME = "first_use_time"
        private const val PREF_KEY_LAST_RATING_TIME_MILLIS = "last_rating_time"
        private const val PREF_KEY_LAST_RATED_VERSION_CODE = "last_rated_version_code"

        /**
         * minDays and minDaysReprompt count days: the default 1 is 86,400,000 ms.
         */
        private val timeUnit = TimeUnit.DAYS
    }

}
