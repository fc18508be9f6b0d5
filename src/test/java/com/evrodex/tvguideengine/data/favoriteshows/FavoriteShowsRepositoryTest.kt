package com.evrodex.tvguideengine.data.favoriteshows

import android.app.Application
import androidx.room.Room
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.awaitValues
import com.evrodex.tvguideengine.data.fakeService
import com.evrodex.tvguideengine.data.requestedPaths
import com.evrodex.tvguideengine.domain.ErrorType
import com.evrodex.tvguideengine.domain.Resource
import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow
import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow.RecurringReminder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // until MyApplication joins the build
class FavoriteShowsRepositoryTest {
    private val dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().build().favoriteShow()
    private val service = fakeService(
        "/api/shows/fetchprograminfo" to (200 to """{"result":{"p1":{"channel":{"name":"One","id":"1"},"previewPicture":"pic",
            "startTimeString":"2024-05-01T20:00:00+0100","endTimeString":"2024-05-01T21:00:00+0100"}}}"""),
        "/api/shows/programinfo" to (200 to """{"programmeId":"p1","title":"Heat","image":"img","channels":["c1","c2"]}""")
    )
    private val repository = FavoriteShowsRepository(dao, service)

    private fun favourite(id: String) = FavoriteShow(id, "Heat $id", "img", null, RecurringReminder(false, true, mutableListOf(), mutableListOf()))

    @Test
    fun favouritesGetTheirNextAiringAndAreFetchedOncePerThreeMinutes() {
        requestedPaths.clear()
        runBlocking { repository.addShow(favourite("p1")); repository.addShow(favourite("p2")) }

        val shows = repository.getFavoriteShows("sky", "[]").awaitValues(1).single().associateBy { it.programmeId }
        repository.getFavoriteShows("sky", "[]").awaitValues(1)

        assertEquals(FavoriteShow.Occurrence("One", "pic", 1714590000000, 1714593600000), shows["p1"]!!.occurrence)
        assertNull(shows["p2"]!!.occurrence)
        assertEquals(listOf("/api/shows/fetchprograminfo"), requestedPaths)
    }

    @Test
    fun recurringReminderIsStoredAndMergedIntoTheProgrammeInfo() = runBlocking {
        repository.addShow(favourite("p1"))
        repository.updateReminder("p1", RecurringReminder(true, false, mutableListOf("c9", "c2"), mutableListOf("7"), 15))
        repository.toggleRecurringReminder("p1", false)

        val stored = dao.getShowById("p1").single()
        val info = (RecurrentReminderRepo(service, dao).getInfo("p1", edit = true) as Resource.Success).data
        val failed = RecurrentReminderRepo(fakeService(), dao).getInfo("p1") as Resource.Error

        assertEquals(listOf(false, listOf("7")), listOf(stored.recurrentEnabled, stored.scheduledShows))
        assertEquals(listOf("c2", "c9", "c1"), info.channels)
        assertEquals(listOf(false, 15), listOf(info.includeRepeats, info.prior))
        assertEquals(ErrorType.ResponseCodeError(500), failed.error)
    }
}
