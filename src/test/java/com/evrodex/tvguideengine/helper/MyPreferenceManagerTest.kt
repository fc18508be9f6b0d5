package com.evrodex.tvguideengine.helper

import androidx.appcompat.app.AppCompatDelegate
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.dbmodel.DBList
import com.evrodex.tvguideengine.data.dbmodel.ListableChannel
import com.evrodex.tvguideengine.ui.common.SortStatus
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
    fun requestFiltersComeFromTheChosenRegionsAndList() {
        MyPreferenceManager.persistBbcRegion("London", context)
        MyPreferenceManager.persistItvRegion("Meridian", context)
        assertEquals(null, MyPreferenceManager.getAppliedListChannelsString(context))

        MyPreferenceManager.applyList(context, DBList("l", "Mine", 1, arrayListOf(ListableChannel("One"), ListableChannel("Two"))))

        assertEquals("\"London\",\"Meridian\"", MyPreferenceManager.getRegions(context))
        assertEquals("[\"One\",\"Two\"]", MyPreferenceManager.getAppliedListChannelsString(context))
        MyPreferenceManager.clearAppliedList(context)
        assertEquals(false, MyPreferenceManager.isListApplied(context))
    }

    @Test
    fun primeTimeEndingAfterMidnightEndsNextDay() {
        MyPreferenceManager.persistPrimeTimeSpot(context, "22:30", "01:00")
        val day = Calendar.getInstance().apply { set(2024, Calendar.MAY, 1, 12, 0) }.time

        val (start, end) = MyPreferenceManager.getPrimeTimeIsoStrings(context, day)

        assertEquals(listOf("2024-05-01T22:30", "2024-05-02T01:00"), listOf(start.take(16), end.take(16)))
    }

    @Test
    fun nightModeFollowsTheSystemUntilChangedAndKeepsTheChoice() {
        assertEquals(defaultSystemTheme(), MyPreferenceManager.getDarkModePref(context))
        MyPreferenceManager.persistDarkModePref(context, AppCompatDelegate.MODE_NIGHT_YES)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, MyPreferenceManager.getDarkModePref(context))
        MyPreferenceManager.persistDarkModePref(context, AppCompatDelegate.MODE_NIGHT_NO)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, MyPreferenceManager.getDarkModePref(context))
    }

    @Test
    fun theSortMenuChoiceIsTheSortOrder() {
        MyPreferenceManager.persistSortStatus(R.id.sort_z_a, context)
        assertEquals(SortStatus.SORT_Z_A, MyPreferenceManager.getSortStatus(context))
        assertEquals(R.id.sort_z_a, MyPreferenceManager.getSortStatusId(context))
    }
}
