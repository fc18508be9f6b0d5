/*
 * Tests FavoriteShowsRepository and RecurrentReminderRepo against an in-memory favourite-show
 * table and the local TvGuideServer, which is started before and stopped after every test. film()
 * asks the server for a film's programme id, so each favourite refers to a programme the server
 * knows. The first test checks next-airing lookup and that a repeated getFavoriteShows soon after
 * serves the kept list even once the server is gone. The second checks how a stored recurring
 * reminder is laid over the server's programme info and toggled.
 */
package com.evrodex.tvguideengine.data.favoriteshows

import android.os.Looper
import androidx.room.Room
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.awaitValues
import com.evrodex.tvguideengine.domain.ErrorType
import com.evrodex.tvguideengine.domain.Resource
import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow
import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow.RecurringReminder
import com.evrodex.tvguideengine.server.TvGuideServer
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoriteShowsRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val dao = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build().favoriteShow()
    private val repository = FavoriteShowsRepository(dao, app.tvGuideWebService)

    @Before
    fun start() = AppRun.startServer()

    @After
    fun stop() = TvGuideServer.stop()

    /** The programme id of a film that the server shows in the coming days. */
    private fun film() = runBlocking(Dispatchers.IO) {
        // The !! operators make the test fail at once if the server returns no body or a film
        // without a programme id.
        app.tvGuideWebService.findShowsByGenre("film", "Freeview", "[]", false).body()!!.result.first().programmeId!!
    }

    private fun favourite(id: String) = FavoriteShow(id, "Film $id", "img", null, RecurringReminder(false, true, mutableListOf(), mutableListOf()))

    @Test
    fun favouritesGetTheirNextAiringAndAreNotFetchedAgainWithinThreeMinutes() {
        val film = film()
        // One favourite the server knows and one it does not.
        runBlocking { repository.addShow(favourite(film)); repository.addShow(favourite("no-such-programme")) }

        // Takes the first emitted list, keyed by programme id.
        val shows = repository.getFavoriteShows("Freeview", "[]").awaitValues(1).single().associateBy { it.programmeId }

        assertTrue(shows[film]!!.occurrence!!.channelName.isNotEmpty())
        // An unknown programme stays in the list, but without an occurrence.
        assertNull(shows["no-such-programme"]!!.occurrence)
        TvGuideServer.stop() // a new fetch would now fail and empty the list
        // The empty observer makes the LiveData active so that it loads.
        val again = repository.getFavoriteShows("Freeview", "[]").apply { observeForever { } }
        // Advances the looper clock by a second, lets background work run in real time, then
        // delivers its results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // The same ids come back although the server is down, so the earlier result was reused
        // rather than fetched again.
        assertEquals(shows.keys, again.value!!.map { it.programmeId }.toSet())
    }

    @Test
    fun aStoredRecurringReminderIsLaidOverTheProgrammeInfo() = runBlocking {
        val film = film()
        val reminders = RecurrentReminderRepo(app.tvGuideWebService, dao)
        // The channels the server lists for the film.
        val onAir = (reminders.getInfo(film) as Resource.Success).data.channels
        repository.addShow(favourite(film))
        // The reminder names a channel the server does not list ("Gone TV") and the last listed
        // one, and its values are the ones the checks below look for.
        repository.updateReminder(film, RecurringReminder(true, false, mutableListOf("Gone TV", onAir.last()), mutableListOf("7"), 15))
        repository.toggleRecurringReminder(film, false)

        val stored = dao.getShowById(film).single()
        val info = (reminders.getInfo(film, edit = true) as Resource.Success).data
        val missing = reminders.getInfo("no-such-programme") as Resource.Error

        assertEquals(listOf(false, listOf("7")), listOf(stored.recurrentEnabled, stored.scheduledShows))
        // With server channels A, B, C and stored channels Gone TV, C, edit mode yields C, Gone
        // TV, A, B.
        assertEquals(listOf(onAir.last(), "Gone TV") + onAir.dropLast(1), info.channels)
        assertEquals(listOf(false, 15), listOf(info.includeRepeats, info.prior))
        // An unknown programme surfaces the server's 500 answer as a response-code error.
        assertEquals(ErrorType.ResponseCodeError(500), missing.error)
        repository.toggleRecurringReminder(film, true)
        // Toggling back on is stored as well.
        assertTrue(dao.getShowById(film).single().recurrentEnabled)
    }
}
