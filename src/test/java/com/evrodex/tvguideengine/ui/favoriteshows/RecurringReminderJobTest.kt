package com.evrodex.tvguideengine.ui.favoriteshows

import android.app.AlarmManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.notification.NotificationHelper
import com.evrodex.tvguideengine.notification.RecurringScheduler
import com.evrodex.tvguideengine.server.TvGuideServer
import com.evrodex.tvguideengine.ui.JobRun
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecurringReminderJobTest {
    @Before
    fun fresh() {
        // as the host's WorkManager initializer would (manifest providers do not run under Robolectric)
        WorkManager.initialize(JobRun.app, Configuration.Builder().setExecutor { it.run() }.build())
    }

    @After
    fun stop() = TvGuideServer.stop()

    /** Alarms still armed (a cancelled PendingIntent no longer fires). */
    private val alarms
        get() = shadowOf(JobRun.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { !shadowOf(it.operation).isCanceled }

    private fun stored() = runBlocking { AppDatabase.getDatabase(JobRun.app).favoriteShow().getShowById("world-report")[0] }

    /** Each armed alarm is for a News 24 airing, [prior] minutes before it starts. */
    private fun assertAlarmsOnNews24(prior: Int) = alarms.forEach {
        val reminder = shadowOf(it.operation).savedIntent
        assertEquals("News 24", reminder.getStringExtra("channel_name"))
        assertEquals((reminder.getLongExtra("show_start_time", 0) - prior * 60) * 1000, it.triggerAtTime)
    }

    private fun menu(main: MainActivity, item: Int): List<Int> {
        main.findViewById<RecyclerView>(R.id.favoriteShowsRecycler).findViewById<View>(R.id.popupMenu).performClick()
        val shown = JobRun.popupItems().map { it.itemId }
        JobRun.pickPopupItem(item)
        return shown
    }

    private fun dialog(main: MainActivity): View {
        val fragments = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        val view = { (fragments.findFragmentByTag("recurring_dialog_fragment") as DialogFragment?)?.view }
        AppRun.settle(main) { (view()?.findViewById<RecyclerView>(R.id.channelChoiceRecyclerView)?.childCount ?: 0) > 0 }
        return view()!!
    }

    private fun channel(dialog: View, name: String): CheckBox {
        val rows = dialog.findViewById<RecyclerView>(R.id.channelChoiceRecyclerView)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.channelTitle).text.toString() == name }.findViewById(R.id.channelCheckBox)
    }

    /** The favourites tab, listing World Report. */
    private fun favourites(): MainActivity {
        JobRun.stored(FavoriteShowDB("world-report", "World Report", "", 1))
        val main = JobRun.home()
        JobRun.tab(main, R.id.favoriteShowsFragment)
        AppRun.settle(main) { main.findViewById<RecyclerView>(R.id.favoriteShowsRecycler)?.findViewById<View>(R.id.popupMenu) != null }
        return main
    }

    @Test
    fun enableEditAndDisableARecurringReminder() {
        val main = favourites()
        assertEquals(listOf(R.id.action_remove_from_favorites, R.id.action_enable_recurring_reminder),
            menu(main, R.id.action_enable_recurring_reminder))
        var dialog = dialog(main)
        assertEquals("Enable", dialog.findViewById<Button>(R.id.enableButton).text.toString())
        channel(dialog, "News 24").performClick()
        dialog.findViewById<Spinner>(R.id.remindBeforeSpinner).setSelection(2) // 10 minutes before
        dialog.findViewById<Button>(R.id.enableButton).performClick()
        AppRun.settle(main) { stored().recurrentEnabled && alarms.isNotEmpty() }
        // an alarm for each coming airing on the chosen channel, as the server lists them
        assertEquals(listOf("News 24"), stored().remindForChannels)
        assertEquals(stored().scheduledShows.toSet(), alarms.map { shadowOf(it.operation).savedIntent.getStringExtra("pa_id") }.toSet())
        assertAlarmsOnNews24(10)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), WorkManager.getInstance(JobRun.app)
            .getWorkInfosForUniqueWork("recurring_scheduler").get().map { it.state })

        assertEquals(listOf(R.id.action_remove_from_favorites, R.id.action_edit_recurring_reminder, R.id.action_disable_recurring_reminder),
            menu(main, R.id.action_edit_recurring_reminder))
        dialog = dialog(main)
        assertEquals("Save", dialog.findViewById<Button>(R.id.enableButton).text.toString())
        assertTrue(channel(dialog, "News 24").isChecked)
        assertEquals(2, dialog.findViewById<Spinner>(R.id.remindBeforeSpinner).selectedItemPosition)
        dialog.findViewById<Button>(R.id.dismissButton).performClick()

        menu(main, R.id.action_disable_recurring_reminder)
        AppRun.settle(main) { ShadowToast.getTextOfLatestToast() == "Recurring reminder disabled" }
        assertFalse(stored().recurrentEnabled)
        assertTrue(alarms.isEmpty())
        assertEquals(listOf(WorkInfo.State.CANCELLED), WorkManager.getInstance(JobRun.app)
            .getWorkInfosForUniqueWork("recurring_scheduler").get().map { it.state })
    }

    @Test
    fun aDialogTheSystemRecreatedStillSavesTheReminder() {
        val main = favourites()
        // as the system re-creates it after a rotation: from its arguments alone
        RecurringReminderDialog.newInstance("world-report", false).show(
            main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager, "recurring_dialog_fragment")
        val dialog = dialog(main)
        channel(dialog, "News 24").performClick()
        dialog.findViewById<Button>(R.id.enableButton).performClick()
        AppRun.settle(main) { stored().recurrentEnabled && alarms.isNotEmpty() }
        assertEquals(listOf("News 24"), stored().remindForChannels)
        assertEquals(stored().scheduledShows.toSet(), alarms.map { shadowOf(it.operation).savedIntent.getStringExtra("pa_id") }.toSet())
    }

    @Test
    fun aReminderEnabledWithNoConnectionIsKeptForTheWorker() {
        val main = favourites()
        menu(main, R.id.action_enable_recurring_reminder)
        val dialog = dialog(main)
        channel(dialog, "News 24").performClick()
        TvGuideServer.stop()
        dialog.findViewById<Button>(R.id.enableButton).performClick()
        AppRun.settle(main) { ShadowToast.getTextOfLatestToast() == "Recurring reminder enabled" }
        assertTrue(stored().recurrentEnabled)
        assertEquals(listOf("News 24"), stored().remindForChannels)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), WorkManager.getInstance(JobRun.app)
            .getWorkInfosForUniqueWork("recurring_scheduler").get().map { it.state })
    }

    @Test
    fun theWorkerSchedulesTheComingAiringsFromTheServer() {
        // an alarm left for an airing the server no longer lists
        val gone = Show(showId = "news-24.1", paId = "1", title = "World Report", startTimeStamp = System.currentTimeMillis() / 1000 + 3600)
        NotificationHelper.scheduleNotification(gone.startTimeStamp, 5, gone, Channel(name = "News 24"), JobRun.app, false)
        JobRun.stored(FavoriteShowDB("world-report", "World Report", "", 1, recurrentEnabled = true,
            remindForChannels = listOf("News 24"), prior = 5, scheduledShows = listOf("1")))
        AppRun.startServer()
        val direct = Executor { it.run() }
        val worker = RecurringScheduler(JobRun.app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(),
            WorkerParameters.RuntimeExtras(), 0, direct, WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() }))
        assertEquals(ListenableWorker.Result.success(), JobRun.io { runBlocking { worker.doWork() } })
        val scheduled = stored().scheduledShows
        assertTrue(scheduled.isNotEmpty() && "1" !in scheduled)
        assertEquals(scheduled.toSet(), alarms.map { shadowOf(it.operation).savedIntent.getStringExtra("pa_id") }.toSet())
        assertAlarmsOnNews24(5)
    }
}
