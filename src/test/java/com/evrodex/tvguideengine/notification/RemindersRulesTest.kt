/*
 * Covers reminder rules. NotificationHelper and ShowReminders refuse reminders. UiViewModel and
 * RestartAlarmBroadcastReceiver re-arm stored reminders through AlarmManager. NotificationService
 * words the notifications. Shows are stored in the app's AppDatabase through DmToDbShowMapper with
 * a lead of 5, so each expected alarm lies 5 minutes before the show starts. waitFor pumps the
 * main looper for up to 5 seconds while background work runs.
 */
package com.evrodex.tvguideengine.notification

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.core.app.JobIntentService
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.dbmodel.DBShow
import com.evrodex.tvguideengine.data.mapper.DmToDbShowMapper
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.NotificationData
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.domain.domainmodel.bundleData
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.showdetails.ShowReminders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.server.TvGuideServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules reminders rest on: no alarm without a paId key or for a started show, re-arming stored reminders, the notification's text. */
@RunWith(RobolectricTestRunner::class)
class RemindersRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow alarm manager exposes the alarms scheduled so far.
     */
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val channel = Channel("First London", "logo")
    /**
     * Seconds, the unit of the show timestamps.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Each show lasts 1800 s and gets an id built from its start, so every start gives a distinct
     * id.
     */
    private fun show(paId: String, start: Long, title: String = "Evening News", genre: String = "news", spec: String = "") =
        Show(showId = "first-london.$start", paId = paId, title = title, startTimeStamp = start, endTimeStamp = start + 1800,
            genre = genre, specialisation = spec, channel = channel)

    /**
     * Database access runs on Dispatchers.IO, off the main thread.
     */
    private fun stored() = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).showDao().getAllSync() }

    private fun store(vararg shows: Show) = runBlocking(Dispatchers.IO) {
        shows.forEach { AppDatabase.getDatabase(app).showDao().insert(DmToDbShowMapper(channel, 5).map(it)) }
    }

    /**
     * Returns after 5 seconds even if the condition never holds; the assertions that follow then
     * report the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @After
    fun reset() = TvGuideServer.stop()

    private fun storedIds(): List<String> = stored().map(DBShow::id)

    @Test
    fun aReminderThatCannotBeKeyedOrHasStartedIsNotScheduled() {
        val start = now + 3600
        // a paId that cannot key an alarm schedules and stores nothing
        NotificationHelper.scheduleNotification(start, 0, show("PA-1", start), channel, app)
        // The failure is reported as a toast, and no reminder is recorded for the show.
        assertEquals("Reminder scheduling failed", ShadowToast.getTextOfLatestToast())
        assertFalse(NotificationHelper.isReminderScheduled("PA-1", app))
        // and a show that has started gets no reminder at all
        val button = View(app)
        ShowReminders.reminderLogic(app, button, show("1235", now - 60), channel)
        assertEquals("This show has already started", ShadowToast.getTextOfLatestToast())
        // The button is not activated, and no reminder is kept.
        assertFalse(button.isActivated || NotificationHelper.isReminderScheduled("1235", app))
        // Neither attempt stored a show.
        assertEquals(emptyList<DBShow>(), stored())
    }

    @Test
    fun storedRemindersAreReArmedAtStartAndAfterBootAndPastOnesDropped() {
        val start = now + 7200
        // One show starts in two hours, and one started two hours ago.
        store(show("2001", start), show("2002", now - 7200))

        // Creating the view model alone re-arms stored reminders and drops the one already
        // started.
        UiViewModel(app)
        waitFor { storedIds() == listOf("2001") }
        assertEquals(listOf("2001"), storedIds())
        val alarm = alarms.scheduledAlarms.single()
        // With start 7200 s from now, the alarm fires at (start − 300) × 1000 ms, that is 6900 s
        // from now.
        assertEquals((start - 5 * 60) * 1000, alarm.triggerAtTime)
        // The alarm's intent carries the show's paId, which is its stored id.
        assertEquals("2001", shadowOf(alarm.operation).savedIntent.getStringExtra("pa_id"))

        // a reboot drops the alarms; the receiver, enabled as MainActivity enables it, arms them again
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm.operation)
        alarm.operation!!.cancel()
        // A show that has just started is added, so the boot path must drop it without arming it.
        store(show("2003", now - 60))
        app.packageManager.setComponentEnabledSetting(ComponentName(app, RestartAlarmBroadcastReceiver::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        // The broadcast is limited to the app's package so it reaches the enabled receiver.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor { storedIds() == listOf("2001") && alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(listOf("2001"), storedIds())
        // A single alarm again, at the same time as before; the started show got none.
        assertEquals((start - 5 * 60) * 1000, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun notificationTextFollowsGenreAndLeadTimeAndAnEndedShowIsNotNotified() {
        val service = Robolectric.setupService(NotificationService::class.java)
        // onHandleWork is protected, so it is called through reflection, running the work directly
        // on the test thread.
        val handle = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        // Returns the text of the notification posted under id paId, or null if none was posted.
        fun notify(title: String, genre: String, spec: String, prior: Int, paId: Int, end: Long = now + 3600): String? {
            handle.invoke(service, Intent().apply { bundleData(NotificationData("First London", "s", title, genre, spec, "$paId", now, end, prior)) })
            return shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .getNotification(paId)?.extras?.getString("android.text")
        }

        // The "film" specialisation names it a movie despite the drama genre, and a lead of 60
        // reads "less than one hour".
        assertEquals("The movie 'Starfall' on 'First London' will start in less than one hour.", notify("Starfall", "drama", "film", 60, 1))
        // The title is cut at " - ", the Documentary genre gives "documentary", and a lead of 5
        // reads "about to start".
        assertEquals("The documentary 'Wild Coasts' on 'First London' is about to start.", notify("Wild Coasts - Islands", "Documentary", "series", 5, 2))
        // A news show gets no type word, and a lead of 0 reads "has just started".
        assertEquals("'Evening News' on 'First London' has just started.", notify("Evening News", "news", "", 0, 3))
        // A lead of 20 reads "will soon start".
        assertEquals("'Evening News' on 'First London' will soon start.", notify("Evening News", "news", "", 20, 4))
        // A show that ended a second ago gets no notification.
        assertNull(notify("Evening News", "news", "", 0, 5, end = now - 1))
    }
}
