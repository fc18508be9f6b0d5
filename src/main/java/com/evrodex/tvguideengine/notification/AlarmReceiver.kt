package com.evrodex.tvguideengine.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService

/**
 * Target of the reminder alarms that NotificationHelper sets: hands the alarm, with the show's extras, to
 * NotificationService, which builds and shows the notification.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        JobIntentService.enqueueWork(context, NotificationService::class.java, NotificationService.JOB_ID, intent)
    }
}
