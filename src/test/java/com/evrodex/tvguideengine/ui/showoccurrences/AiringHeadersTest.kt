/*
 * Starts the local guide server, reads the programme on air on the first channel of its live
 * listing, and opens the show-occurrences view model for that programme. The view model's episode
 * list is then observed on the main looper until it holds an airing. Finally the list's order of
 * entries and the header above each airing are checked.
 */
package com.evrodex.tvguideengine.ui.showoccurrences

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.helper.relativeDayName
import com.evrodex.tvguideengine.server.Guide
import com.evrodex.tvguideengine.server.TvGuideServer
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each airing of a show sits under the header of its day, the ones on air now under "Live Now". */
@RunWith(RobolectricTestRunner::class)
class AiringHeadersTest {
    /**
     * JUnit runs this after each test, even a failing one, stopping the server the test started.
     */
    @After
    fun reset() = TvGuideServer.stop()

    @Test
    @Suppress("UNCHECKED_CAST")
    fun airingsAreGroupedUnderLiveNowLaterTodayAndDayHeaders() {
        AppRun.startServer()
        // Throws if the answer lacks "channels" (getValue) or if the channel list is empty, before
        // any assertion runs.
        val onAir = ((Guide("http://127.0.0.1/").liveShows(mapOf()) as Map<String, List<Map<String, Any?>>>)
            .getValue("channels")[0]["currentShow"] as Map<String, Any?>)
        val model = ShowOccurrencesViewModel(RuntimeEnvironment.getApplication(),
            SavedStateHandle(mapOf("programmeId" to onAir["programmeId"], "programmeTitle" to onAir["title"])))
        var items = emptyList<Content>()
        model.episodes.observeForever { items = it }
        // Waits at most 10 seconds; idling the Robolectric main looper delivers pending LiveData
        // values to the observer. If nothing arrives in time, the checks below fail on an empty
        // list.
        val deadline = System.currentTimeMillis() + 10_000
        while (items.none { it is Content.MainContent } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertTrue(items[0] is Content.Menus)
        assertEquals("Live Now", (items[1] as Content.Header).title)
        val now = System.currentTimeMillis()
        var header: String? = null
        // drop(1) skips the menus entry; header holds the last header seen, so each airing is
        // checked against the header above it.
        for ((index, item) in items.withIndex().drop(1)) when (item) {
            is Content.Header -> {
                // A header must be followed by an airing; a header at the very end makes this
                // index throw.
                assertTrue(items[index + 1] is Content.MainContent)
                header = item.title
            }
            is Content.MainContent -> with(item.episode) {
                // An airing that has already started expects "Live Now". For a later one, if
                // relativeDayName gives "Today", replace turns it into the expected "Later Today".
                val expected = if (startTimestamp <= now) "Live Now" else Date(startTimestamp).relativeDayName().replace("Today", "Later Today")
                assertEquals(expected, header)
            }
            else -> throw AssertionError("unexpected $item")
        }
    }
}
