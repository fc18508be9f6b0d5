package com.evrodex.tvguideengine.helper

import com.evrodex.tvguideengine.data.netmodel.stringToTimestamp
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.domain.domainmodel.TimeInterval
import com.evrodex.tvguideengine.domain.domainmodel.getTimeIntervalString
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class DateHelpersTest {
    private fun todayAt(hour: Int, minute: Int) =
        Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0) }.timeInMillis / 1000

    @Test
    fun relativeDayNamesAroundToday() {
        val day = 24 * 3600 * 1000L
        assertEquals(listOf("Yesterday", "Today", "Tomorrow"),
            listOf(-day, 0, day).map { Date(System.currentTimeMillis() + it).relativeDayName() })
    }

    @Test
    fun timesFollowTheChosenTimeSystem() {
        val show = Show(startTimeStamp = todayAt(21, 5), endTimeStamp = todayAt(22, 30))

        assertEquals("9:05 pm - 10:30 pm", getTimeIntervalString(TimeInterval(show.startTimeStamp, show.endTimeStamp), 12))
        assertEquals("21:05 - 22:30", getTimeIntervalString(show, 24))
        assertEquals(listOf("9:05 pm", "22:30"), listOf(show.startTime(12).lowercase(), show.endTime(24)))
    }

    @Test
    fun isoStringsRoundTrip() {
        val date = Date(1714590000000)
        assertEquals(1714590000000, date.toIsoString().stringToTimestamp())
        assertEquals(null, "2024-05-01".stringToTimestamp())
    }
}
