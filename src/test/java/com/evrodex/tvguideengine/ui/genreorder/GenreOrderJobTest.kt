package com.evrodex.tvguideengine.ui.genreorder

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.SwipeAndDragHelper
import com.evrodex.tvguideengine.server.TvGuideServer
import com.evrodex.tvguideengine.ui.JobRun
import com.evrodex.tvguideengine.ui.explore.CategoryListAdapter
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GenreOrderJobTest {
    @After
    fun stop() = TvGuideServer.stop()

    private fun genres(order: GenreOrderActivity) =
        (order.findViewById<RecyclerView>(R.id.orderGenreRecycler).adapter as GenreOrderActivity.GenreOrderAdapter).currentList.map { it.key }

    /** Live now's genre tabs, as keys ("Children" is the tab of "childrens"). */
    private fun liveTabs(main: MainActivity): List<String> {
        val tabs = main.findViewById<TabLayout>(R.id.daysTabLayout) ?: return emptyList()
        return (0 until tabs.tabCount).map {
            when (val title = tabs.getTabAt(it)!!.text.toString()) { "Children" -> "childrens"; "Current affairs" -> "current_affairs"; else -> title }
        }
    }

    @Test
    fun aGenreMovedToTheTopLeadsLiveNowAndExplore() {
        val main = JobRun.home()
        AppRun.settle(main) { liveTabs(main).size > 2 }
        val onAir = liveTabs(main)

        shadowOf(main).clickMenuItem(R.id.action_genre_order)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val order = Robolectric.buildActivity(GenreOrderActivity::class.java, request).setup().get()
        AppRun.settle(order, 5000) { genres(order).isNotEmpty() }
        // config/genre of the Realtime Database; with no order saved, sport, film and comedy lead
        assertEquals(listOf("sport", "film", "comedy", "childrens", "current_affairs", "documentary", "drama", "entertainment",
            "music", "news"), genres(order))
        val moved = genres(order).last { it in onAir } // a genre on air now, behind the others
        val drag = order.findViewById<RecyclerView>(R.id.orderGenreRecycler).adapter as SwipeAndDragHelper.ActionCompletionContract
        for (position in genres(order).indexOf(moved) downTo 1) {
            drag.onViewMoved(position, position - 1)
            AppRun.settle(order, 2000) { genres(order)[position - 1] == moved }
        }
        shadowOf(order).clickMenuItem(R.id.action_save_genre_order)
        assertEquals(Activity.RESULT_OK, shadowOf(order).resultCode)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals("Order saved", ShadowToast.getTextOfLatestToast())

        AppRun.settle(main) { liveTabs(main).getOrNull(1) == moved }
        assertEquals(listOf("all", moved), liveTabs(main).take(2))
        JobRun.tab(main, R.id.nav_categories)
        val explore = { (main.findViewById<RecyclerView>(R.id.categoryListRecyclerView)?.adapter as CategoryListAdapter?)?.currentList.orEmpty() }
        AppRun.settle(main) { explore().isNotEmpty() }
        assertEquals(moved, explore().first().key)
    }

    @Test
    fun savedPlacesComeFirstTheRestKeepTheirDefaultOrder() {
        MyPreferenceManager.persistGenreOrder(JobRun.app, "music", 0)
        MyPreferenceManager.persistGenreOrder(JobRun.app, "drama", 1)
        val genres = GenreOrderViewModel(JobRun.app).genreListLiveData.apply { observeForever {} }
        val deadline = System.currentTimeMillis() + 5_000
        while (genres.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        assertEquals(listOf("Music", "Drama", "Sport", "Film", "Comedy", "Children", "Current Affairs", "Documentary",
            "Entertainment", "News"), genres.value!!.map { it.name })
    }
}
