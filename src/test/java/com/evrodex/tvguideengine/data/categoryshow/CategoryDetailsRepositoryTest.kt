package com.evrodex.tvguideengine.data.categoryshow

import android.app.Application
import androidx.room.Room
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.awaitValues
import com.evrodex.tvguideengine.data.fakeService
import com.evrodex.tvguideengine.domain.ErrorType
import com.evrodex.tvguideengine.domain.Resource
import com.evrodex.tvguideengine.domain.domainmodel.ShowType
import com.evrodex.tvguideengine.domain.domainmodel.TimeInterval
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // until MyApplication joins the build
class CategoryDetailsRepositoryTest {
    private val dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().build().categoryShow()
    private val cached = CategoryShow(0, "film", "Old film", "", "One", null, ShowType.Movie, listOf(TimeInterval(1, 2)), listOf("x"))
    private val otherGenre = CategoryShow(0, "news", "News", "", "Two", null, ShowType.NonClassified, listOf(TimeInterval(1, 2)), listOf("n"))

    private fun load(code: Int, json: String) = CategoryDetailsRepository(fakeService("/api/shows/findbygenre" to (code to json)), dao, "")
        .getCategoryDetails("film", "sky", "[]", false).awaitValues(2)

    @Test
    fun cachedShowsComeFirstThenTheServersReplaceThem() {
        runBlocking { dao.insertAll(listOf(cached, otherGenre)) }
        val json = """{"genre":"film","result":[
            {"showId":"b","programmeId":"p","title":"Heat","specialisation":"film","startTimeStamp":300,"endTimeStamp":400,"channel":{"name":"One"}},
            {"showId":"a","programmeId":"p","title":"Heat","specialisation":"film","startTimeStamp":100,"endTimeStamp":200,"channel":{"name":"One"}}]}"""

        val (loading, success) = load(200, json)

        assertEquals(listOf("Old film"), (loading as Resource.Loading).data!!.map { it.title })
        val heat = (success as Resource.Success).data.single()
        assertEquals(listOf("a", "b"), heat.ids)
        assertEquals(listOf(TimeInterval(100, 200), TimeInterval(300, 400)), heat.timeIntervals)
        assertEquals(true, heat.hasMultipleTimeSpots)
        assertEquals(listOf("News"), runBlocking { dao.getByGenreSync("news") }.map { it.title })
    }

    @Test
    fun aServerErrorKeepsTheCachedShows() {
        runBlocking { dao.insertAll(listOf(cached)) }

        val error = load(500, "{}")[1] as Resource.Error

        assertEquals(ErrorType.ResponseCodeError(500), error.error)
        assertEquals(listOf("Old film"), error.data!!.map { it.title })
    }
}
