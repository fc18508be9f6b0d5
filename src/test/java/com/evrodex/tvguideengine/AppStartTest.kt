/*
 * Launches MainActivity through AppRun and checks the first run. The splash must hand over to home
 * after storing an access token and account status, and the onboarding dialog must save its
 * choices and later open the chosen tab. The tabs, drawer entries, a show's detail page and
 * exiting on a second back are also checked. views() flattens a whole view tree so onboarding
 * pages can be searched for buttons. idle() runs only the main looper's queued work, without
 * AppRun.settle's real-time waiting, for steps that finish on the main thread.
 */
package com.evrodex.tvguideengine

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import java.time.Duration
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.server.TvGuideServer
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J1 start, J2 onboarding, J3 shell: the app as its launcher starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    @After
    fun stop() = TvGuideServer.stop()

    private fun MainActivity.destination() = findNavController(R.id.nav_host_fragment).currentDestination?.id

    /**
     * Includes the view itself and every descendant, shown or not, unlike AppRun.texts, which
     * skips hidden views.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theSplashWaitsForTheTokenAndAccountThenHomeShows() {
        val activity = AppRun.launch().get()

        AppRun.settle(activity) { activity.destination() == R.id.nav_home }

        assertEquals(R.id.nav_home, activity.destination())
        val cameFrom = activity.findNavController(R.id.nav_host_fragment).previousBackStackEntry?.destination?.id
        // Home must have been reached from the splash, so the splash sits just below it on the
        // back stack.
        assertEquals(R.id.splashFragment, cameFrom)
        assertEquals("stand-in-4f9c2e7a1b6d3085c2a9e1f4", MyPreferenceManager.getAccessToken(app))
        assertNotNull(activity.subscriptionStateViewModel.accountStatus.value)
        // Exactly two notification channels are expected, both ids prefixed with the package name.
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet()
        assertEquals(setOf("${app.packageName}-tvguide-general", "${app.packageName}-tvguide-reminders"), channels)
    }

    @Test
    fun onboardingSavesTheChoicesThenHomeShowsLiveRowsAndALaterLaunchOpensTheSavedTab() {
        val controller = AppRun.launch()
        val activity = controller.get()
        AppRun.settle(activity) { activity.destination() == R.id.nav_home }
        // No markDialogAsShown here, so the latest dialog is the onboarding one.
        val dialog = ShadowDialog.getLatestDialog()
        val picks = setOf("Sky", "BBC Midlands", "ITV Central", "12-hour format")
        // Each page clicks the radio button whose text is among the picks, if any, then the one
        // visible Next or Finish. single() fails if neither or both are visible.
        while (dialog.isShowing) {
            val page = views(dialog.window!!.decorView)
            page.filterIsInstance<RadioButton>().firstOrNull { it.text in picks }?.performClick()
            page.filterIsInstance<Button>().single { it.isShown && it.text in setOf("Next", "Finish") }.performClick()
            idle()
        }

        // Regions are stored as one string of quoted names joined by a comma, and the time system
        // as 12.
        assertEquals(listOf("Sky", "\"BBC Midlands\",\"ITV Central\"", 12), listOf(MyPreferenceManager.getProvider(app),
            MyPreferenceManager.getRegions(app), MyPreferenceManager.retrieveTimeSystem(app)))
        AppRun.settle(activity) { (activity.findViewById<RecyclerView>(R.id.channelsRecyclerView)?.adapter?.itemCount ?: 0) > 0 }
        assertEquals(R.id.nav_home, activity.destination())
        assertTrue(activity.findViewById<RecyclerView>(R.id.channelsRecyclerView).adapter!!.itemCount > 0)

        // The first activity is destroyed and the server stopped, so the next launch starts the
        // server again.
        controller.pause().stop().destroy()
        TvGuideServer.stop()
        // Position 1 is the Timeline tab, which the later launch must open directly.
        MyPreferenceManager.persistHomeTabPos(app, 1)
        val later = AppRun.launch().get()
        assertEquals(R.id.nav_timeline, later.destination())
        // Passes only if the latest dialog, whichever it is, is not showing, so no onboarding
        // dialog is up again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theShellReachesTheTabsAndDrawerItemsShowsTheChosenShowAndExitsOnASecondBack() {
        // Skips onboarding so its dialog cannot block the taps.
        MyPreferenceManager.markDialogAsShown(app)
        val activity = AppRun.launch().get()
        // Home comes last, so the drawer and list steps below start from home.
        for (tab in listOf(R.id.nav_timeline, R.id.nav_prime_time, R.id.nav_categories, R.id.favoriteShowsFragment, R.id.nav_home)) {
            activity.findViewById<View>(tab).performClick()
            idle()
            assertEquals(tab, activity.destination())
        }

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val drawerMenu = activity.findViewById<NavigationView>(R.id.navView).menu
        for ((item, destination) in listOf(R.id.nav_reminders to R.id.nav_reminders, R.id.nav_settings to R.id.nav_settings)) {
            // The toolbar's home button opens the drawer.
            shadowOf(activity).clickMenuItem(android.R.id.home)
            // 40 frames of 16 ms give the drawer about 640 ms to slide fully open.
            repeat(40) { // frames: the drawer slides in as it is drawn
                drawer.computeScroll()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            }
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            drawerMenu.performIdentifierAction(item, 0)
            idle()
            assertEquals(destination, activity.destination())
            // Back returns from each drawer screen before the drawer is opened again.
            activity.onBackPressed()
            idle()
        }
        drawerMenu.performIdentifierAction(R.id.nav_primetime_spot, 0)
        idle()
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Primetime Spot"))
        ShadowDialog.getLatestDialog().dismiss()
        drawerMenu.performIdentifierAction(R.id.nav_share, 0)
        // Share starts a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)

        AppRun.settle(activity) { (activity.findViewById<RecyclerView>(R.id.channelsRecyclerView)?.adapter?.itemCount ?: 0) > 0 }
        val row = activity.findViewById<RecyclerView>(R.id.channelsRecyclerView).getChildAt(0)
        val showName = row.findViewById<TextView>(R.id.show_name_view).text.toString()
        row.performClick()
        // Waits until the detail view model holds the live show, so the title and toolbar checks
        // compare loaded data.
        AppRun.settle(activity) { activity.uiViewModel.visibleContent.value?.liveShow != null }
        val header = activity.uiViewModel.visibleContent.value!!
        assertEquals(R.id.nav_detail, activity.destination())
        assertEquals(showName, header.liveShow!!.title)
        assertEquals(header.channel!!.name, activity.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title)
        assertTrue(activity.findViewById<View>(R.id.liveShowImage).isShown && activity.findViewById<View>(R.id.setReminderButton).isShown)

        activity.onBackPressed()
        idle()
        assertEquals(R.id.nav_home, activity.destination())
        activity.onBackPressed()
        // The first back on home does not finish the activity; only the second one does.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
