/*
 * Drives the favourites feature through the running app under Robolectric, with TvGuideServer
 * answering the guide requests. The first test follows a show from a channel page's header, meets
 * the paywall at the free limit of four, unfollows one favourite and follows again, then reads the
 * favourites list's headers and footer and opens an airing. The other two check the limit on its
 * own: addToFavoritesWithLimit's answer for free and premium users, and FavoriteShowsViewModel
 * hiding favourites past the limit and switching off their reminders.
 */
package com.evrodex.tvguideengine.ui.favoriteshows

import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.common.addToFavoritesWithLimit
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import com.evrodex.tvguideengine.server.TvGuideServer
import com.evrodex.tvguideengine.ui.JobRun
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FavoriteShowsJobTest {
    /**
     * Each test starts the server, through JobRun.home or AppRun.startServer, so it is stopped
     * after each one for the next test to start it again.
     */
    @After
    fun stop() = TvGuideServer.stop()

    /**
     * The adapter's submitted list holds every row, including those scrolled off screen, so
     * assertions need not scroll.
     */
    private fun rows(main: MainActivity) =
        (main.findViewById<RecyclerView>(R.id.favoriteShowsRecycler).adapter as FavoriteShowAdapter).currentList

    /**
     * RecyclerView only binds rows near the screen, so the row is scrolled to and awaited for up
     * to two seconds before its view is returned.
     */
    private fun row(main: MainActivity, position: Int): View {
        val list = main.findViewById<RecyclerView>(R.id.favoriteShowsRecycler)
        list.scrollToPosition(position)
        AppRun.settle(main, 2000) { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun shows(main: MainActivity) = rows(main).filterIsInstance<Content.MainContent>().map { it.favoriteShow }

    @Test
    fun followFromTheHeaderListTheNextAiringsAndOpenOne() {
        // four followed shows (the free limit): three radio programmes, which Live now never lists, and one off air
        listOf("night-grooves", "breakfast-hits", "afternoon-mix", "retired-show").forEachIndexed { i, id ->
            JobRun.stored(FavoriteShowDB(id, id, "", i.toLong()))
        }
        val main = JobRun.home()
        // The same button is used for both follow taps below.
        val follow = main.findViewById<ImageButton>(R.id.followShowButton)
        JobRun.openLiveRow(main, 0)
        follow.performClick()
        // With four favourites stored, the tap does not follow the show but starts
        // SubscriptionActivity.
        AppRun.settle(main, 5000) { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(follow.isActivated)

        JobRun.tab(main, R.id.favoriteShowsFragment)
        AppRun.settle(main) { rows(main).lastOrNull() is Content.Footer }
        assertEquals(main.getString(R.string.fav_limit_info, 4), (rows(main).last() as Content.Footer).title)
        // The list ends with the "Not Scheduled" header, the off-air favourite and the footer, so
        // the header sits at size - 3.
        assertEquals(Content.Header("Not Scheduled"), rows(main)[rows(main).size - 3])
        assertTrue(shows(main).take(3).all { it.occurrence?.channelName == "Radio Pop" })
        // unfollow the one off air from its row
        row(main, rows(main).size - 2).findViewById<View>(R.id.popupMenu).performClick()
        // The row at size - 2 is the off-air favourite, and its popup's remove item unfollows it.
        JobRun.pickPopupItem(R.id.action_remove_from_favorites)
        // At three favourites the account is below the limit, so the footer goes away.
        AppRun.settle(main) { shows(main).size == 3 && rows(main).none { it is Content.Footer } }

        JobRun.tab(main, R.id.nav_home)
        JobRun.openLiveRow(main, 0)
        follow.performClick()
        // Below the limit, the same tap now follows the show.
        AppRun.settle(main, 5000) { follow.isActivated }
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast())

        JobRun.tab(main, R.id.favoriteShowsFragment)
        AppRun.settle(main) { shows(main).size == 4 }
        // the show followed on air heads the list, under Live Now
        assertEquals(Content.Header("Live Now"), rows(main)[0])
        // The show followed on air is the only favourite not on Radio Pop, so every header before
        // it must be "Live Now".
        val onAir = rows(main).indexOfFirst { it is Content.MainContent && it.favoriteShow.occurrence?.channelName != "Radio Pop" }
        assertTrue(rows(main).subList(0, onAir).none { it is Content.Header && it.title != "Live Now" })
        row(main, onAir).performClick()
        AppRun.settle(main, 5000) { main.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.showOccurrencesFragment }
        assertEquals(R.id.showOccurrencesFragment, main.findNavController(R.id.nav_host_fragment).currentDestination?.id)
    }

    @Test
    fun aFreeUserIsRefusedPastTheLimitAPremiumUserIsNot() {
        val dao = AppDatabase.getDatabase(JobRun.app).favoriteShow()
        // Returns the (added, paywall) pair the callback reports. It is null if the callback never
        // ran, since runBlocking waits for the work launched in its scope.
        fun add(id: String, premium: Boolean): Pair<Boolean, Boolean>? {
            var result: Pair<Boolean, Boolean>? = null
            runBlocking { addToFavoritesWithLimit(4, premium, FavoriteShowDB(id, id, "", 0), this, dao) { added, paywall -> result = added to paywall } }
            return result
        }
        listOf("a", "b", "c").forEach { JobRun.stored(FavoriteShowDB(it, it, "", 0)) }
        // Three stored plus "d" reaches the limit of 4, so "e" is refused with the paywall and the
        // count stays 4. A premium user adds it anyway, making 5.
        assertEquals(true to false, add("d", false))
        assertEquals(false to true, add("e", false))
        assertEquals(4, JobRun.io { dao.getAllSync() }.size)
        assertEquals(true to false, add("e", true))
        assertEquals(5, JobRun.io { dao.getAllSync() }.size)
    }

    @Test
    fun favouritesPastTheLimitAreHiddenFromAFreeUserAndTheirRemindersStop() {
        // The index gives each favourite a different fourth value, and only "news-hour" and
        // "world-report" have recurring reminders on.
        listOf("news-hour", "quiz-night", "deep-planet", "laugh-classics", "world-report").forEachIndexed { i, id ->
            JobRun.stored(FavoriteShowDB(id, id, "", i.toLong(), recurrentEnabled = id == "news-hour" || id == "world-report"))
        }
        AppRun.startServer()
        val model = FavoriteShowsViewModel(JobRun.app)
        fun listed(premium: Boolean): List<Content> {
            // observeForever keeps the LiveData active so it loads, and the main looper runs until
            // a value comes or 10 seconds pass.
            val data = model.getFavoriteShowLiveData(premium).apply { observeForever {} }
            val deadline = System.currentTimeMillis() + 10_000
            while (data.value == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            return data.value!!
        }
        val free = listed(false)
        // The free list shows the first four, and the footer counts the one hidden,
        // "world-report".
        assertEquals(setOf("news-hour", "quiz-night", "deep-planet", "laugh-classics"),
            free.filterIsInstance<Content.MainContent>().map { it.favoriteShow.programmeId }.toSet())
        assertEquals(JobRun.app.getString(R.string.hidden_fav_info, 1), (free.last() as Content.Footer).title)
        val stored = JobRun.io { AppDatabase.getDatabase(JobRun.app).favoriteShow().getAllSync() }.associate { it.programmeId to it.recurrentEnabled }
        // The hidden favourite's recurring reminder was switched off in the database, while the
        // shown one keeps its reminder.
        assertEquals(mapOf("news-hour" to true, "world-report" to false), stored.filterKeys { it == "news-hour" || it == "world-report" })
        // A premium user sees all five favourites and no footer.
        val premium = listed(true)
        assertEquals(5, premium.count { it is Content.MainContent })
        assertTrue(premium.none { it is Content.Footer })
    }
}
