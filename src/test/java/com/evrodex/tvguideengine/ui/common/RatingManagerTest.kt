package com.evrodex.tvguideengine.ui.common

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RatingManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L

    private fun used(times: Int, firstDaysAgo: Int, ratedDaysAgo: Int? = null) = app.getSharedPreferences("rating_manager", 0)
        .edit().clear().putInt("use_times", times).putLong("first_use_time", System.currentTimeMillis() - firstDaysAgo * day)
        .apply { ratedDaysAgo?.let { putLong("last_rating_time", System.currentTimeMillis() - it * day).putInt("last_rated_version_code", 1) } }
        .commit()

    /** One more use with the app's rating config (3 uses, 2 days, 30 days to prompt again): does it ask Play for a review? */
    private fun asks(laterVersionsOnly: Boolean = true): Boolean {
        shadowOf(app).clearStartedServices()
        RatingManager(app, 3, 2, 30, laterVersionsOnly).promptIfEligible()
        val end = System.currentTimeMillis() + 1_000 // Play Core binds from its own thread
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end) Thread.sleep(20)
        return shadowOf(app).nextStartedService?.action == "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE"
    }

    @Test
    fun asksForAReviewOncePastTheUseAndDayThresholds() {
        used(times = 1, firstDaysAgo = 3)
        assertFalse(asks()) // second use
        assertTrue(asks()) // third
        used(times = 5, firstDaysAgo = 1)
        assertFalse(asks()) // not two days yet
        // after a prompt: only 30 days later, and then only for a later version when the config says so
        used(times = 5, firstDaysAgo = 90, ratedDaysAgo = 31)
        assertFalse(asks())
        assertTrue(asks(laterVersionsOnly = false))
        used(times = 5, firstDaysAgo = 90, ratedDaysAgo = 29)
        assertFalse(asks(laterVersionsOnly = false))
    }
}
