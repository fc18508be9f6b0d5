/*
 * Checks relativeDayName for moments one day before, at and after the current system time.
 */
package com.evrodex.tvguideengine.helper

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class DateHelpersTest {
    @Test
    fun relativeDayNamesAroundToday() {
        val day = 24 * 3600 * 1000L
        assertEquals(listOf("Yesterday", "Today", "Tomorrow"),
            listOf(-day, 0, day).map { Date(System.currentTimeMillis() + it).relativeDayName() })
    }
}
