/*
 * Schedules, checks and cancels exact reminder alarms for shows, and opens the app's notification
 * settings. Each alarm is a broadcast PendingIntent aimed at AlarmReceiver, with the show's paId
 * converted to Int as its request code. Scheduling, the existence check and cancellation must
 * therefore use the same id and receiver to match the same alarm. Scheduling can also store the
 * reminder in the Room database, and cancelling deletes it; both database calls run as IO
 * coroutines on the object's MainScope. Show times arrive in seconds and are converted to
 * milliseconds before use.
 */
package com.evrodex.tvguideengine.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.mapper.DmToDbShowMapper
import com.evrodex.tvguideengine.data.reminder.RemindersRepository
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.domain.domainmodel.bundleData
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object NotificationHelper : CoroutineScope by MainScope() {
    fun scheduleNotification(
        startTimeStamp: Long,
        prior: Int,
        show: Show,
        channel: Channel,
        context: Context,
        insertInDatabase: Boolean = true
    ) {
        val country = context.resources.getString(R.string.country)
        // Converts seconds to milliseconds, so 90 becomes 90000.
        val start = startTimeStamp * 1000L

        // A zero or negative timestamp schedules nothing and stores nothing.
        if (start > 0) {
            // The value is read but not used
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
                .getBoolean("database_only", false)

            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context.applicationContext, AlarmReceiver::class.java)
            intent.bundleData(show, channel, prior)

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = start

            // The request code is the alarm's identity. A paId that is not a valid Int, such as
            // "abc" or a value beyond the Int range, shows a toast and returns before any alarm or
            // database row is created.
            val requestCode = try {
                show.paId.toInt()
            } catch (exception: Exception) {
                Toast.makeText(
                    context, "Reminder scheduling failed", Toast.LENGTH_LONG
                ).show()
                return
            }

            // Because of FLAG_UPDATE_CURRENT, scheduling the same paId again reuses this
            // PendingIntent with fresh extras. AlarmManager then replaces the earlier alarm, so
            // one alarm per show remains.
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context.applicationContext,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

            // From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze; older
            // versions use setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            } else {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            }

            // When this is false, only the alarm is set. The insert is launched asynchronously
            // after the alarm is set, so it can finish after this method returns.
            if (insertInDatabase) {
                launch(Dispatchers.IO) {
                    // Insert into room database
                    val showInRoomFormat = DmToDbShowMapper(channel, prior).map(show)

                    RemindersRepository(AppDatabase.getDatabase(context).showDao())
                            .insert(showInRoomFormat)
                }
            }
        }
    }

    fun isReminderScheduled(
        show: Show,
        context: Context
    ): Boolean {
        return isReminderScheduled(show.paId, context)
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this is true only
     * while one is registered. Extras are not part of intent matching, so the bare intent matches
     * a scheduled one. An id that does not parse as Int gives false.
     */
    fun isReminderScheduled(
        id: String,
        context: Context
    ): Boolean {
        val intent = Intent(context, AlarmReceiver::class.java)
        var notificationAlarm: Boolean

        try {
            notificationAlarm = PendingIntent.getBroadcast(
                context.applicationContext, id.toInt(), intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            ) != null
        } catch (exception: Exception) {
            notificationAlarm = false
        }

        return notificationAlarm
    }

    /**
     * The database delete is launched first and runs asynchronously. The alarm lookup below
     * expects paId to parse as an Int.
     */
    fun cancelIntent(paId: String, context: Context) {
        // Delete from room database
        val reminderRepository = RemindersRepository(AppDatabase.getDatabase(context).showDao())
        launch(Dispatchers.IO) {
            reminderRepository.deleteById(paId)
        }

        val alarmIntent = Intent(context.applicationContext, AlarmReceiver::class.java)
        val alarm =
            PendingIntent.getBroadcast(
                context.applicationContext, paId.toInt(), alarmIntent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
        // Cancelling the PendingIntent also makes isReminderScheduled return false afterwards. The
        // lookup is null when no alarm exists.
        alarm?.cancel()
    }

    /**
     * With a null context no activity is started.
     */
    fun openNotificationChannelManager(context: Context?) {
        val settingsIntent =
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, context?.packageName)
            }
        context?.startActivity(settingsIntent)
    }
}
