/*
 * Calls CategoryDetailsRepository.getCategoryDetails for the "film" genre against an in-memory
 * category-show cache and the local TvGuideServer, and takes the first two Resource values the
 * LiveData emits. With the server running, the cached films arrive as Loading data and are then
 * replaced by the server's films, while rows of another genre stay. Without the server, the second
 * value is an Error that still carries the cached films.
 */
package com.evrodex.tvguideengine.data.categoryshow

import androidx.room.Room
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.awaitValues
import com.evrodex.tvguideengine.domain.ErrorType
import com.evrodex.tvguideengine.domain.Resource
import com.evrodex.tvguideengine.domain.domainmodel.ShowType
import com.evrodex.tvguideengine.domain.domainmodel.TimeInterval
import com.evrodex.tvguideengine.server.TvGuideServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CategoryDetailsRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * A fresh in-memory database per test instance, so cached rows never carry over between tests.
     */
    private val dao = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build().categoryShow()
    private val cached = CategoryShow(0, "film", "Old film", "", "One", null, ShowType.Movie, listOf(TimeInterval(1, 2)), listOf("x"))
    /**
     * A row of a different genre, to show that replacement touches only the requested genre.
     */
    private val otherGenre = CategoryShow(0, "news", "News", "", "Two", null, ShowType.NonClassified, listOf(TimeInterval(1, 2)), listOf("n"))

    @After
    fun stop() = TvGuideServer.stop()

    /**
     * awaitValues(2) waits up to 5 seconds for the Loading value and the result that follows it.
     */
    private fun load() = CategoryDetailsRepository(app.tvGuideWebService, dao, "")
        .getCategoryDetails("film", "Freeview", "[]", false).awaitValues(2)

    @Test
    fun cachedShowsComeFirstThenTheServersReplaceThoseOfTheGenre() {
        // Starts the local server that answers the web service for this test only; the second test
        // leaves it off.
        AppRun.startServer()
        runBlocking { dao.insertAll(listOf(cached, otherGenre)) }

        val (loading, success) = load()

        assertEquals(listOf("Old film"), (loading as Resource.Loading).data!!.map { it.title })
        val films = (success as Resource.Success).data
        // None of the server's films is the cached one, so the genre's rows were replaced, not
        // merged.
        assertTrue(films.isNotEmpty() && films.none { it.title == "Old film" })
        // The news row is still stored after the film rows were replaced.
        assertEquals(listOf("News"), runBlocking { dao.getByGenreSync("news") }.map { it.title })
    }

    @Test
    fun withNoAnswerFromTheServerTheCachedShowsStay() {
        runBlocking { dao.insertAll(listOf(cached)) }

        // No server was started, so the request fails and the second value is an Error.
        val error = load()[1] as Resource.Error

        // An ExceptionError rather than a response-code error, since no answer came at all.
        assertTrue(error.error is ErrorType.ExceptionError)
        assertEquals(listOf("Old film"), error.data!!.map { it.title })
    }
}
