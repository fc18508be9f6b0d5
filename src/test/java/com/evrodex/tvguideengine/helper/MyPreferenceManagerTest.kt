/*
 * Checks that a stored prime-time window crossing midnight gets its end on the following day.
 */
package com.evrodex.tvguideengine.helper

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyPreferenceManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun primeTimeEndingAfterMidnightEndsNextDay() {
        MyPreferenceManager.persistPrimeTimeSpot(context, "22:30", "01:00")
        // Seconds and milliseconds keep their current values, but only the first 16 characters
        // (down to minutes) are compared.
        val day = Calendar.getInstance().apply { set(2024, Calendar.MAY, 1, 12, 0) }.time

        val (start, end) = MyPreferenceManager.getPrimeTimeIsoStrings(context, day)

        assertEquals(listOf("2024-05-01T22:30", "2024-05-02T01:00"), listOf(start.take(16), end.take(16)))
    }
}
