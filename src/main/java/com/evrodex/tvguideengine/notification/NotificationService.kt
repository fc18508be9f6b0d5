/*
 * Builds and posts the reminder notification when work arrives carrying show data unbundled from
 * the intent. Work is dropped if the show has already ended. Otherwise a message is composed from
 * the title, channel, prior value and genre or specialization. Tapping the notification opens
 * MainActivity with the show id and channel name, and a timeout removes it when the show ends.
 * From Android O the notification channel governs sound and vibration; below O the code reads
 * enable, sound and vibration preferences. The notification id is the paId, so a later reminder
 * for the same show replaces the earlier one.
 */
package com.evrodex.tvguideengine.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.evrodex.common.logD
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.unBundleData
import java.util.Locale

/**
 * Notification Job Service
 *
 * @property mNotification Notification
 */
class NotificationService : JobIntentService() {
    // Variables
    private var mNotification: Notification? = null

    override fun onHandleWork(intent: Intent) {
        // Variables
        val channelId = (application as MyApplication).reminderChannelId
        val notificationData = intent.unBundleData()
        val now = System.currentTimeMillis()
        // Converts seconds to milliseconds, so it can be compared with the current time.
        val endTime = notificationData.showEndTime * 1000L

        // Skip if the show has already ended
        if (endTime < now) {
            logD("Show has already ended for this notification")
            return
        }

        val context = applicationContext
        val notificationManager = NotificationManagerCompat.from(applicationContext)

        // Creates an Intent that will load when the notification is clicked
        val resultIntent = Intent(this, MainActivity::class.java)

        // reformat the show title, so that the main part of the programme name gets displayed firstly
        val titleParts = notificationData.showTitle.split("-")
        // Keeps the text before the first dash, trimmed. For example, "Film - Part 2" becomes
        // "Film", and a title without a dash is kept whole but trimmed.
        val showTitle = if (titleParts.isNotEmpty()) titleParts[0].trim() else notificationData.showTitle

        val channelName = notificationData.channelName

        // Prior values 60, 30, 15 and 10 get minute wording, 5 and 0 get start wording, and any
        // other value gets the generic phrase.
        val msg1 = when (notificationData.prior) {
            60 -> "will start in less than one hour"
            30 -> "will start in less than 30 minutes"
            15 -> "will start in less than 15 minutes"
            10 -> "will start in less than 10 minutes"
            5  -> "is about to start"
            0  -> "has just started"
            else -> "will soon start"
        }

        // A "film" specialization takes precedence over genre. Genre checks lowercase with
        // Locale.ROOT, so "Reality" matches "reality".
        val isMovie = notificationData.showSpecialization == "film"

        val msgPartial = when {
            isMovie -> "The movie '$showTitle' on '$channelName' $msg1."
            notificationData.showGenre.lowercase(Locale.ROOT) == "reality" ->
                "The reality show '$showTitle' on '$channelName' $msg1."
            notificationData.showGenre.lowercase(Locale.ROOT) == "sitcom" ->
                "The sitcom '$showTitle' on '$channelName' $msg1."
            notificationData.showGenre.lowercase(Locale.ROOT) == "documentary" ->
                "The documentary '$showTitle' on '$channelName' $msg1."
            notificationData.showGenre.lowercase(Locale.ROOT) == "food" ->
                "The food show '$showTitle' on '$channelName' $msg1."
            else ->
                "'$showTitle' on '$channelName' $msg1."
        }

        // Milliseconds left until the show ends, always positive after the check above. For
        // example, an end 5,400,000 ms away dismisses the notification after 90 minutes.
        val timeout = endTime - now

        // CLEAR_TOP reuses an existing MainActivity instance by clearing the activities above it.
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        resultIntent.putExtra("show_id", notificationData.showId)
        resultIntent.putExtra("channel_name", notificationData.channelName)

        // Using paId as the request code gives each show its own PendingIntent, so one show's
        // extras do not overwrite another's.
        val resultPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                context,
                notificationData.paId.toInt(),
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // On O and above, sound, vibration and importance come from the channel, so these
        // preferences are not read. channelId must be set by MyApplication, or the non-null
        // assertion throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotification = NotificationCompat.Builder(context, channelId!!)
                .setContentIntent(resultPendingIntent)
                .setChannelId(channelId)
                .setSmallIcon(R.drawable.ic_reminder)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_reminder))
                .setTimeoutAfter(timeout)
                .setAutoCancel(true)
                .setContentTitle("TV Guide: Reminder")
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(msgPartial))
                .setContentText(msgPartial)
                .build()
        } else {
            // When notifications are disabled, nothing is built in this branch.
            if (prefs.getBoolean("enableNotifications", true)) {
                // Uses the stored sound URI, falling back to the system default notification
                // sound.
                val sound = Uri.parse(
                    prefs.getString(
                        "sound",
                        Settings.System.DEFAULT_NOTIFICATION_URI.toString()
                    )
                )

                val mBuilder =
                    NotificationCompat.Builder(this, channelId!!)
                        .setContentIntent(resultPendingIntent)
                        .setSmallIcon(R.drawable.ic_reminder)
                        .setAutoCancel(true) // Dismisses the notification when tapped
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentTitle("TV Guide: Reminder")
                        .setTimeoutAfter(timeout)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(msgPartial))
                        .setSound(sound)
                        .setContentText(msgPartial)

                // Vibration
                if (prefs.getBoolean("vibration", false)) {
                    // The pattern waits 1000 ms, then vibrates for 1000 ms.
                    mBuilder.setVibrate(longArrayOf(1000, 1000))
                }
                mNotification = mBuilder.build()
            }
        }

        // Show notification
        if (mNotification != null) {
            // Reusing paId as the id replaces any notification already shown for the same show.
            notificationManager.notify(
                notificationData.paId.toInt(),
                mNotification!!
            )
        }
    }

    companion object {
        /**
         * JobIntentService requires the same job id every time work is enqueued for this service.
         */
        const val JOB_ID = 2
    }
}
