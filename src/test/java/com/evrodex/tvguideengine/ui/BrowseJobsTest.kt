/*
 * Drives the app's main screens under Robolectric the way a user would, acting only through views,
 * toolbar menus, dialogs and touch events. It then checks what the screens, the navigation
 * controller and the repository report. Each test calls launch first, which seeds preferences and
 * fills the `app` field that every helper reads. The waiting helpers build on each other: `pause`
 * runs the app for a fixed time, `settle` runs it until a condition holds and then pauses one
 * second, and `expect` waits through `settle` before asserting. `list`, `rowViews` and `rows` find
 * the channel list on screen by walking only the shown part of the view tree.
 */
package com.evrodex.tvguideengine.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evrodex.gridtimeline.GridTimelineView
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.dbmodel.DBList
import com.evrodex.tvguideengine.data.dbmodel.ListableChannel
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.CategoryDetailsShow
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.addDays
import com.evrodex.tvguideengine.helper.dayName
import com.evrodex.tvguideengine.helper.startOfDay
import com.evrodex.tvguideengine.helper.toIsoString
import com.evrodex.tvguideengine.server.TvGuideServer
import com.evrodex.tvguideengine.ui.categorydetails.CategoryDetailsAdapter
import com.evrodex.tvguideengine.ui.explore.CategoryListAdapter
import com.evrodex.tvguideengine.ui.search.SearchableActivity
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The browse jobs (J4-J10) driven as a user does, from the launcher, on the stand-in server's data (provider Sky). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp") // tall enough to show every channel row
class BrowseJobsTest {
    /**
     * A getter, so it is read again on each use and always gives the application of the test now
     * running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set by `launch`; every helper below reads it, so `launch` must run first in each test.
     */
    private lateinit var app: MainActivity

    /**
     * Runs after every test, pass or fail, so a test that stops the server itself and one that
     * leaves it up end the same way.
     */
    @After
    fun stop() = TvGuideServer.stop()

    /**
     * Marks the onboarding dialog as shown and saves a provider, so the app opens straight on Live
     * now. The method returns only once that screen shows channel rows.
     */
    private fun launch(before: () -> Unit = {}) {
        MyPreferenceManager.markDialogAsShown(context)
        MyPreferenceManager.persistProvider("Sky", context)
        // Runs after the two defaults and before the launch, so a test can override them or seed
        // anything the first screen reads.
        before()
        app = AppRun.launch().get()
        // Every test therefore starts on a filled Live now list.
        settle { rows().isNotEmpty() }
    }

    /**
     * Runs the app for up to 20 s until `done` is true, then one more second so work posted by the
     * last change can finish. It does not report whether `done` ever held; callers that must know
     * check again, as `expect` does.
     */
    private fun settle(done: () -> Boolean) = AppRun.settle(app, 20_000) { done() }.also { pause(1_000) }

    /** Lets the app run until [actual] gives [expected], and checks that it does. */
    private fun <T> expect(expected: T, actual: () -> T) {
        // If the wait runs out, this still returns, and the assertion below reports the value
        // actually seen.
        settle { actual() == expected }
        assertEquals(expected, actual())
    }

    /**
     * The condition is never true, so the app always runs for the full `millis`.
     */
    private fun pause(millis: Long) = AppRun.settle(app, millis) { false }

    /**
     * Depth-first search, a parent before its children and children in index order. A hidden view
     * cuts off its whole subtree, so only shown views can match. The cast is unchecked, so a match
     * of the wrong type fails where the caller uses it.
     */
    private fun <T : View> find(root: View, match: (View) -> Boolean): T? = when {
        !root.isShown -> null
        match(root) -> @Suppress("UNCHECKED_CAST") (root as T)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), match) }
        else -> null
    }

    /** The channel list on screen (not a neighbouring page of the pager). */
    private fun list(): RecyclerView? = find(app.window.decorView) { it.id == R.id.channelsRecyclerView && it.getGlobalVisibleRect(Rect()) }

    /**
     * RecyclerView children need not be in adapter order, so sorting by adapter position gives
     * top-to-bottom order. With no list on screen the result is empty rather than null.
     */
    private fun rowViews(): List<View> = list()?.let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { rv.getChildAdapterPosition(it) }
    } ?: listOf()

    /** The channel names of the shown rows, top to bottom. */
    private fun rows() = rowViews().map { it.findViewById<TextView>(R.id.show_interval).text.toString().substringAfterLast(" • ") }

    /**
     * Titles of the given TabLayout in tab order. By default this is `daysTabLayout`, which the
     * Live now test reads as its genre tabs.
     */
    private fun tabs(id: Int = R.id.daysTabLayout) = app.findViewById<TabLayout>(id).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    /**
     * Runs a toolbar item as if it were tapped, without opening the overflow.
     */
    private fun menu(id: Int) = app.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    private fun go(id: Int) = JobRun.tab(app, id)

    /**
     * Only suits a return to a screen with a channel list, because it then waits for rows.
     */
    private fun back() {
        app.onBackPressed()
        settle { rows().isNotEmpty() }
    }

    /**
     * The `!!` relies on the nav graph having a destination, which holds once the activity is set
     * up.
     */
    private fun destination() = app.navController.currentDestination!!.id

    /**
     * The arguments of the top back-stack entry, that is the ones the last navigate passed.
     */
    private fun arg(key: String) = app.navController.currentBackStackEntry!!.arguments!!.get(key)

    /**
     * Clicks the row of the latest AlertDialog whose item text equals `choice`; `first` throws if
     * none does. `getChildAt(index)` needs that row to be laid out, so the list must fit on
     * screen.
     */
    private fun chooseInDialog(choice: String) {
        val listView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val index = (0 until listView.count).first { listView.adapter.getItem(it).toString() == choice }
        listView.performItemClick(listView.getChildAt(index), index, index.toLong())
    }

    @Test
    fun liveNowGroupsChannelsInTabsAndATapOpensTheShowOnAir() {
        launch {
            MyPreferenceManager.persistAccessToken("expired", context) // the first answer is a 500: new token, retried
            // Genres saved with order 0 and 1 must come right after the all tab.
            MyPreferenceManager.persistGenreOrder(context, "sport", 0)
            MyPreferenceManager.persistGenreOrder(context, "comedy", 1)
        }

        // "all" first, then the saved genre order, then the other genres by key, with the app's titles
        val keys = tabs().map { mapOf("Children" to "childrens", "Current affairs" to "current_affairs")[it] ?: it }
        // `keys` turns the two tab titles that differ from their genre key back into keys, so the
        // tab order can be compared by key.
        assertEquals(listOf("all", "sport", "comedy"), keys.take(3))
        // Genres with no saved order follow in key order, so the tail must already be sorted.
        assertEquals(keys.drop(3).sorted(), keys.drop(3))
        // Checks both sides: a genre with its own title shows that title, and film shows its key.
        assertTrue("Children" in tabs() && "film" in keys)
        fun page(index: Int) { // no frames are drawn here, so the pager's smooth scroll to the tab's page is run by hand
            app.findViewById<TabLayout>(R.id.daysTabLayout).getTabAt(index)!!.select()
            // Ten rounds of 100 ms, each calling `computeScroll`, give the pager's scroller time
            // to reach the page.
            repeat(10) { pause(100); app.findViewById<ViewPager>(R.id.containerViewPager).computeScroll() }
        }
        page(keys.indexOf("film"))
        expect(true) { "Movie Max" in rows() }
        assertFalse("News 24" in rows()) // no film ever airs there
        // Page 0 is the all tab, which must show all ten channel rows the test expects.
        page(0)
        expect(10) { rows().size }

        // The show on air is fetched straight from the repository with the same provider, and
        // `shows[0]` is taken as the current show. The second row's title must match it.
        val row = rowViews()[1]
        val channel = rows()[1]
        val onAir = runBlocking { TvGuideRepository.getInstance().getLiveShows(null, "Sky", null, false) }.body()!!
            .channels.single { it.name == channel }.shows[0]
        assertEquals(onAir.title, row.findViewById<TextView>(R.id.show_name_view).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.backgroundProgress).visibility)
        assertTrue(app.interAdManager!!.enabled) // a free user's tap is counted for an interstitial, and still goes on
        // A tap must open `nav_detail` with the channel, the on-air show id and `user_action` set
        // to true.
        row.performClick()
        expect(R.id.nav_detail) { destination() }
        assertEquals(listOf(channel, onAir.showId, true), listOf(arg("channel_name"), arg("show_id"), arg("user_action")))
    }

    @Test
    fun optionsMenuSortsRefetchesAndStopsSortingUnderAList() {
        launch()
        val numbers = rowViews().map { it.findViewById<TextView>(R.id.channelNumberView).text.toString().toInt() }
        assertEquals(numbers.sorted(), numbers) // provider order
        // A-Z must match this case-insensitive order.
        val byName = rows().sortedBy { it.lowercase() }

        menu(R.id.sort_a_z)
        expect(byName) { rows() }
        rowViews()[2].performClick() // opened now: first when sorting by recent
        expect(R.id.nav_detail) { destination() }
        back()
        menu(R.id.sort_z_a)
        expect(byName.reversed()) { rows() }
        menu(R.id.sort_recent)
        // Recent puts the channel opened above, `byName[2]`, first.
        expect(byName[2]) { rows().first() }

        // drag the first row below the second, then sort by that order
        menu(R.id.sort_a_z)
        expect(byName) { rows() }
        val rv = list()!!
        // ItemTouchHelper registers itself as an item decoration, so it is found among them;
        // `single` fails unless there is exactly one.
        val drag = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val height = rv.getChildAt(0).height.toFloat()
        val t = SystemClock.uptimeMillis()
        // The DOWN event sets the touch point that the helper measures drag moves from, so it has
        // to come before `startDrag`.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, height / 2, 0))
        drag.startDrag(rv.findViewHolderForAdapterPosition(0)!!)
        for (step in 1..6) {
            // Six moves of a third of a row each take the finger from 0.5 to 2.5 row heights, for
            // example 50 to 250 px with 100 px rows. Idling after each move lets the helper run
            // its swap checks.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, 100f, height / 2 + step * height / 3, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The expected order below shows that the first row ends one place down, after
        // `byName[1]`.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100f, height * 2.5f, 0))
        menu(R.id.sort_drag)
        expect(listOf(byName[1], byName[0]) + byName.drop(2)) { rows() }

        // A radio channel must appear only after this toggle.
        menu(R.id.action_include_radios)
        expect(true) { "Radio Pop" in rows() }
        // Picking another provider refetches: a channel of the old provider goes, and the choice
        // is saved.
        menu(R.id.action_provider)
        chooseInDialog("Freeview")
        expect(false) { "Sport Arena" in rows() }
        assertEquals("Freeview", MyPreferenceManager.getProvider(context))
        // A region change swaps the regional variant of a channel.
        menu(R.id.action_bbc_region)
        chooseInDialog("BBC London")
        expect(false) { "First Scotland" in rows() }
        assertTrue("First London" in rows())

        // a list applied: its order, and the sort menu off
        MyPreferenceManager.applyList(context, DBList("l", "Mine", 1, arrayListOf(ListableChannel("Kidz"), ListableChannel("Second"))))
        // The list is written straight to preferences, so the refresh flag is set by hand to
        // refetch. The menu is rebuilt so it reflects the applied list.
        app.uiViewModel.requestDataRefresh.value = true
        app.invalidateOptionsMenu()
        // Only the list's channels are shown, in the list's own order.
        expect(listOf("Kidz", "Second")) { rows() }
        assertFalse(app.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_sort).isEnabled)
    }

    @Test
    fun timelineShowsTodaysGridAtNowAndATapOpensTheCell() {
        launch()
        go(R.id.nav_timeline)
        // A lambda, so each call looks the view up again.
        val grid = { app.findViewById<GridTimelineView>(R.id.gridTimeline) }
        // The `compute*Scroll` methods are protected on View, so they are called on the grid by
        // reflection.
        fun scroll(name: String) = View::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(grid()) as Int
        // A positive vertical range shows the grid has laid out its rows.
        expect(true) { grid() != null && scroll("computeVerticalScrollRange") > 0 }
        assertEquals(listOf("Today", "Tomorrow", Date().addDays(2).dayName()), tabs(R.id.dayTabLayout))
        // The scroll-to-now button must be visible on today's grid.
        assertEquals(View.VISIBLE, app.findViewById<FloatingActionButton>(R.id.scrollToNowButton).visibility)

        // Fraction of the day gone since local midnight; 18:00 gives 0.75.
        val sinceMidnight = (System.currentTimeMillis() - Date().startOfDay().time) / 86_400_000.0
        // The horizontal range covers the whole day, so now sits at that fraction of it; 0.75 of a
        // 9600 px range is x 7200.
        val nowX = sinceMidnight * scroll("computeHorizontalScrollRange")
        // The visible window runs from the offset over one extent, and now must fall inside it, so
        // the grid must open scrolled to now.
        val shown = scroll("computeHorizontalScrollOffset").let { it..it + scroll("computeHorizontalScrollExtent") }
        assertTrue("now at $nowX, shown $shown", nowX.toInt() in shown)

        val g = grid()
        val t = SystemClock.uptimeMillis()
        // The tap point is fixed but the show it lands on is not. It is checked after the fact
        // against the day's data.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, g.width * 0.75f, g.height * 0.3f, 0))
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, g.width * 0.75f, g.height * 0.3f, 0))
        expect(R.id.nav_detail) { destination() }
        val day = Date().startOfDay()
        // Today's guide from midnight to the next midnight; the opened show must be among the
        // shows of the opened channel.
        val guide = runBlocking { TvGuideRepository.getInstance().getTimelineData(day.toIsoString(), day.addDays(1).toIsoString(), null, "Sky", null, false) }
        assertTrue(guide.body()!!.channels.single { it.name == arg("channel_name") }.shows.any { it.showId == arg("show_id") })
    }

    @Test
    fun primeTimeListsTheSavedWindowOnThreeDays() {
        // The saved window is 20:00 to 21:00.
        launch { MyPreferenceManager.persistPrimeTimeSpot(context, "20:00", "21:00") }
        go(R.id.nav_prime_time)
        expect(10) { rows().size }
        assertEquals(listOf("Today", "Tomorrow", Date().addDays(2).dayName()), tabs())

        // For example, " 20:30" gives 1230.
        fun minutes(hhmm: String) = hhmm.trim().split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        rowViews().forEach { row ->
            val (start, end) = row.findViewById<TextView>(R.id.show_interval).text.split(" • ")[0].split(" - ").map(::minutes)
            // A row must overlap the window: start before 21:00 and either end after 20:00 or wrap
            // past midnight. For example, 19:00 - 1:00 gives 1140 and 60 and is kept because it
            // wraps.
            assertTrue("$start-$end", start < 21 * 60 && (end > 20 * 60 || end <= start))
        }
        val channel = rows()[0]
        rowViews()[0].performClick()
        expect(R.id.nav_detail) { destination() }
        assertEquals(channel, arg("channel_name"))
    }

    @Test
    fun exploreCardsInGenreOrderOpenTheGenresShows() {
        // With news saved at order 0, News must lead the cards.
        launch { MyPreferenceManager.persistGenreOrder(context, "news", 0) }
        go(R.id.nav_categories)
        val cards = { app.findViewById<RecyclerView>(R.id.categoryListRecyclerView) }
        // The `?.` keeps the wait going while the list view or its adapter is not there yet.
        expect(true) { (cards()?.adapter?.itemCount ?: 0) > 0 }
        val categories = (cards().adapter as CategoryListAdapter).currentList
        assertEquals(listOf("News", "Sport", "Film", "Comedy", "Children", "Current affairs"), categories.take(6).map { it.name })
        // Every card must carry one to four pictures.
        assertTrue(categories.all { it.pictures.size in 1..4 })

        // two cards tapped while the config fetch is pending: the first one opens once it ends
        val fetch = TaskCompletionSource<Boolean>()
        // Remote config is marked unsynchronised and given a task the test completes, so both taps
        // land while the fetch is pending.
        RemoteConfigRepository.isSynchronized = false
        RemoteConfigRepository.fetchAndActivateTask = fetch.task
        // Children 2 and 3 are the Film and Comedy cards by the order checked above.
        for (card in 2..3) {
            cards().getChildAt(card).findViewById<View>(R.id.containerCard).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Completing the fetch releases the taps; the arguments below show that Film, the first
        // tap, is the one that opened.
        fetch.setResult(true)
        expect(true) { destination() == R.id.category_details_fragment && app.findViewById<RecyclerView>(R.id.recyclerViewCategoryDetails).childCount > 0 }
        assertEquals(listOf("film", "Film"), listOf(arg("genreKey"), arg("genreName")))
        val shows = app.findViewById<RecyclerView>(R.id.recyclerViewCategoryDetails)
        // The cast requires the first item of the details list to be a show.
        val show = (shows.adapter as CategoryDetailsAdapter).currentList[0] as CategoryDetailsShow
        shows.getChildAt(0).performClick()
        // A show with several time spots opens its occurrences by programme id; otherwise its
        // detail opens by the first show id.
        if (show.hasMultipleTimeSpots) {
            expect(R.id.showOccurrencesFragment) { destination() }
            assertEquals(show.programmeId, arg("programmeId"))
        } else {
            expect(R.id.nav_detail) { destination() }
            assertEquals(show.ids[0], arg("show_id"))
        }
    }

    @Test
    fun searchListsChannelsThenShowsAndOpensThePick() {
        launch()
        // Set by `pick` before `results` or `query` read it.
        lateinit var search: Activity
        fun results() = search.findViewById<RecyclerView>(R.id.recyclerViewSearch).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
        fun texts() = results().flatMap { AppRun.texts(it) }
        fun query(text: String, submit: Boolean = true) {
            find<SearchView>(search.window.decorView) { it is SearchView }!!.setQuery(text, submit)
            // Waits until every row is bound to the empty-state, show or channel layout; an empty
            // list also passes.
            AppRun.settle(search, 10_000) { results().all { row -> listOf(R.id.noDataView, R.id.showTitle, R.id.channelName).any { row.findViewById<View>(it) != null } } }
        }
        /** Opens search from the toolbar, finds [text], picks a row and hands the result back as the system would. */
        fun pick(text: String, first: () -> Unit = {}, row: (List<View>) -> View) {
            menu(R.id.action_search)
            // The toolbar action only records the request, so the search activity is built by hand
            // from its intent.
            val request = shadowOf(app).nextStartedActivityForResult
            search = Robolectric.buildActivity(SearchableActivity::class.java, request.intent).setup().get()
            AppRun.settle(search, 5_000) { results().isNotEmpty() }
            // Before any query the list holds just the hint row.
            assertEquals(listOf("Search for channels and shows"), texts())
            first()
            query(text)
            row(results()).performClick()
            // Passes the search result to MainActivity as the system would; MainActivity then
            // navigates to the pick.
            shadowOf(app).receiveResult(request.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        }

        pick("news", first = {
            query("zzz")
            assertEquals(listOf("No results"), texts())
            query("", submit = false)
            assertEquals(listOf("Search for channels and shows"), texts())
        }) { rows ->
            assertEquals(listOf("channel", "show"), rows.map { if (it.findViewById<View>(R.id.channelName) != null) "channel" else "show" }.distinct())
            // Channels come first, so the first text is a channel name.
            assertEquals("News 24", texts()[0])
            rows[0]
        }
        expect(R.id.showDetailsFragment) { destination() }
        // Picking the channel opens one of its shows.
        assertTrue((arg("show_id") as String).startsWith("news-24."))

        app.onBackPressed()
        lateinit var title: String
        // The last row is a show; its title is kept for the check below.
        pick("news") { rows -> rows.last().also { title = it.findViewById<TextView>(R.id.showTitle).text.toString() } }
        expect(R.id.showOccurrencesFragment) { destination() }
        // Opened from search, the occurrences screen is keyed by title, with no programme id.
        assertEquals(listOf(title, null), listOf(arg("programmeTitle"), arg("programmeId")))
    }

    @Test
    fun anEmptyAnswerOrARefusedConnectionLeavesTheScreenWithoutRows() {
        launch()
        MyPreferenceManager.applyList(context, DBList("l", "Gone", 1, arrayListOf(ListableChannel("No such channel"))))
        app.uiViewModel.requestDataRefresh.value = true
        // A list whose only channel is unknown gives an empty answer: just the all tab and no
        // rows.
        expect(listOf(listOf("all"), listOf())) { listOf(tabs(), rows()) }
        assertEquals(false, app.uiViewModel.isLoading.value)

        // The list is cleared first, so the empty screens below come from the refused connection
        // and not from the list.
        MyPreferenceManager.clearAppliedList(context)
        TvGuideServer.stop() // refused: the screens' requests fail, the loading bar goes off, and the app carries on without rows
        val loading = listOf(R.id.nav_timeline, R.id.nav_prime_time, R.id.nav_categories).map { tab ->
            go(tab)
            // Each tab gets 3 s for its request to fail before the loading flag is read.
            pause(3_000)
            app.uiViewModel.isLoading.value
        }
        assertEquals(listOf(false, false, false), loading)
        go(R.id.nav_home)
        app.uiViewModel.requestDataRefresh.value = true
        pause(3_000)
        // Home stays put with no rows and no loading bar.
        assertEquals(listOf(R.id.nav_home, 0, false), listOf(destination(), rows().size, app.uiViewModel.isLoading.value))
        menu(R.id.action_search)
        val search = Robolectric.buildActivity(SearchableActivity::class.java, shadowOf(app).nextStartedActivityForResult.intent).setup().get()
        find<SearchView>(search.window.decorView) { it is SearchView }!!.setQuery("news", true)
        // With the server down, a search ends on "No results".
        AppRun.settle(search, 10_000) { "No results" in AppRun.texts(search.window.decorView) }
        assertTrue("No results" in AppRun.texts(search.window.decorView))
    }
}
