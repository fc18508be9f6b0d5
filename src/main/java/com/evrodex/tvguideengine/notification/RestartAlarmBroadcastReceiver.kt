package com.evrodex.tvguideengine.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Re-arms the stored "remind me" alarms, which the system drops on reboot: on BOOT_COMPLETED and on the
 * MANUAL_TRIGGER action (the drawer's debug item). Like the start of the app (UiViewModel), a reminder whose time
 * is still to come is scheduled again and one whose time has passed is deleted.
 */
class RestartAlarmBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val showDao = AppDatabase.getDatabase(appContext).showDao()
                for (stored in showDao.getAllSync()) {
                    // Seconds: the show's start less the lead time.
                    val reminderTime = stored.startTimeStamp - stored.prior * 60
                    if (reminderTime * 1000 > System.currentTimeMillis()) {
                        val channel = Channel(stored.channelName, stored.channelLogoUrl)
                        NotificationHelper.scheduleNotification(
                            reminderTime,
                            stored.prior,
                            Show(
                                showId = stored.showId, paId = stored.id, title = stored.title,
                                description = stored.description, image = stored.imageUrl,
                                startTimeStamp = stored.startTimeStamp, endTimeStamp = stored.endTimeStamp,
                                startTimeMF = stored.starTimeMF, endTimeMF = stored.endTimeMF, genre = stored.genre,
                                specialisation = stored.specialization, channel = channel
                            ),
                            channel,
                            appContext,
                            false
                        )
                    } else showDao.delete(stored)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
