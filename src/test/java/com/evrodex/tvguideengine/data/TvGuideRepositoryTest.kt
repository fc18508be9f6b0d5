package com.evrodex.tvguideengine.data

import android.os.Looper
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.server.TvGuideServer
import com.evrodex.tvguideengine.ui.livenow.LiveNowViewModel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** TvGuideRepository over the app's own Retrofit client (MyApplication.tvGuideWebService), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TvGuideRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val regions = "[\"BBC London\",\"ITV London\"]"

    @Before
    fun start() = AppRun.startServer()

    @After
    fun stop() = TvGuideServer.stop()

    /** Runs [call] as the app's view models do (main thread, after getToken), running the main looper until it ends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> withToken(call: suspend TvGuideRepository.() -> T): T {
        val result = MainScope().async(start = CoroutineStart.UNDISPATCHED) {
            app.getToken()
            TvGuideRepository.getInstance().call()
        }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result.getCompleted()
    }

    @Test
    fun liveShowsAreOnAirNowAndSearchFindsTheirTitlesAndChannels() {
        val live = withToken { getLiveShows(null, "Freeview", regions) }
        val now = System.currentTimeMillis() / 1000
        val channels = live.body()!!.channels
        assertTrue(channels.isNotEmpty())
        assertTrue(channels.all { it.shows[0].startTimeStamp <= now && now < it.shows[0].endTimeStamp })

        val show = channels.first().shows[0]
        val found = withToken { search(show.title, "Freeview", regions) }.body()!!.response
        assertTrue(found.shows.any { it.title == show.title })
        val channel = channels.first().name
        assertTrue(withToken { search(channel, "Freeview", regions) }.body()!!.response.channels.any { it.name == channel })
    }

    @Test
    fun aRejectedTokenIsAnswered500AndTheAppsRetryFetchesTheTokenAgain() {
        withToken { setAccessToken("expired") }
        assertEquals(500, withToken { getLiveShows(null, "Freeview", regions) }.code())

        withToken { setAccessToken("expired") }
        val model = LiveNowViewModel(app) // loads with the expired token, is answered 500, renews the token and retries
        val deadline = System.currentTimeMillis() + 10_000
        while (model.channelList.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(model.channelList.value!!.isNotEmpty())
        assertEquals(200, withToken { getLiveShows(null, "Freeview", regions) }.code())
    }
}
