/*
 * Checks the mappers from network models. Genre responses become category-show rows and then
 * grouped CategoryShow values. Episode responses become Episodes with millisecond times, leaving
 * out unreadable ones. Remote reminder and subscription records become domain values. Airing times
 * are set relative to the current time in seconds, so type and progress come out the same on every
 * run.
 */
package com.evrodex.tvguideengine.data.netmodel

import com.evrodex.tvguideengine.data.billing.SubscriptionStatus.AccountStatus
import com.evrodex.tvguideengine.data.dbmodel.toCategoryShow
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.domain.domainmodel.ShowType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NetModelMappersTest {
    /**
     * Seconds since the epoch, the unit of the Show timestamps used here.
     */
    private val now = System.currentTimeMillis() / 1000

    @Test
    fun genreShowsGroupByProgrammeAndKnowTheirTypeAndProgress() {
        // Three airings: two of programme "p", one on now and one later, and a series airing
        // without a programme id.
        val rows = GenreShowResponse("film", listOf(
            Show(showId = "2", programmeId = "p", title = "Heat", specialisation = "film", startTimeStamp = now + 7200, endTimeStamp = now + 9000),
            Show(showId = "1", programmeId = "p", title = "Heat", specialisation = "film", startTimeStamp = now - 600, endTimeStamp = now + 600, channel = Channel("One")),
            Show(showId = "3", title = "Quiz", isSeries = true, startTimeStamp = now + 3600, endTimeStamp = now + 5400)
        )).toCategoryShowDB()

        val shows = rows.toCategoryShow()

        // Three airings give two rows, because both airings of "p" share one row. Both rows take
        // the response's genre "film".
        assertEquals(listOf("film", "film"), rows.map { it.genre })
        // The ids of "p" are ordered by start time: "1", which began 600 s ago, comes before "2".
        assertEquals(listOf(listOf("1", "2"), listOf("3")), shows.map { it.ids })
        // The type comes from the "film" specialisation, or from isSeries.
        assertEquals(listOf(ShowType.Movie, ShowType.Series), shows.map { it.type })
        // The grouped show takes the channel of the airing on now; Quiz has none, so its channel
        // name is empty.
        assertEquals(listOf("One", ""), shows.map { it.channelName })
        // The airing on now began 600 s into a 1200 s slot, so progress is 50. Quiz has not
        // started, so it gives -1.
        assertEquals(listOf(50, -1), shows.map { it.showProgress })
    }

    @Test
    fun episodesGetMillisecondsAndUnreadableTimesAreLeftOut() {
        // The second episode's start, "tomorrow", cannot be parsed, so that episode is left out.
        val episodes = listOf(
            EpisodeNT("s1", "p", null, ChannelEp("One"), null, null, null, null, null, null, null, true, "img", "Quiz",
                "2024-05-01T20:00:00+0100", "2024-05-01T20:30:00+0100"),
            EpisodeNT("s2", "p", null, null, null, null, null, null, null, null, null, null, null, "Quiz", "tomorrow", null)
        ).toEpisodes()

        assertEquals(1, episodes.size)
        // 20:00 at +01:00 is 19:00 UTC on that day, which is 1714590000 s, returned in
        // milliseconds. The end is 1,800,000 ms later.
        assertEquals(listOf(1714590000000, 1714591800000), listOf(episodes[0].startTimestamp, episodes[0].endTimestamp))
        assertEquals(listOf("One", "img"), listOf(episodes[0].channelName, episodes[0].previewUrl))
    }

    @Test
    fun incompleteRemoteDataGivesNoGrant() {
        // Reminder info with only a title maps to null.
        assertNull(RecurringReminderInfoNET(title = "Heat").toRecurringReminder())
        // A status number of 9 maps to Expired.
        assertEquals(AccountStatus.Expired, SubscriptionStatusNET(accountStatus = 9).toSubscriptionStatus().accountStatus)
    }
}
