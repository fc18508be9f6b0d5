/*
 * Handles a tap on a show's reminder toggle, whose activated state marks an existing reminder.
 * reminderLogic first refuses shows that have already started. It then cancels an active reminder.
 * Otherwise it asks for a lead time in a dialog, schedules the notification through
 * NotificationHelper, activates the view and logs the event to analytics.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evrodex.common.getFirebaseAnalytics
import com.evrodex.common.logSimpleEvent
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.notification.NotificationHelper

/**
 * Holds no state of its own, so whether a reminder exists is read from and written to the view's
 * activated flag.
 */
object ShowReminders {

    /**
     * The toast for a started show, the scheduling and the analytics use context. The dialog and
     * the other toasts use view.context.
     */
    fun reminderLogic(
        context: Context,
        view: View,
        show: Show,
        channel: Channel
    ) {
        // Seconds, to match the show's start and end timestamps.
        val currentTime = System.currentTimeMillis() / 1000
        when {
            // This check comes first, so a show that has started is never cancelled or scheduled,
            // only deactivated.
            currentTime > show.startTimeStamp -> {
                // A show whose end has also passed gets "already ended". A show between its start
                // and end gets "already started".
                Toast.makeText(
                    context,
                    if (currentTime > show.endTimeStamp)
                        "This show has already ended"
                    else
                        "This show has already started",
                    Toast.LENGTH_LONG
                ).show()
                // Clears the toggle, since a started show takes no reminder.
                view.isActivated = false
            }
            // An activated view marks an existing reminder, so a tap cancels it by paId.
            view.isActivated -> {
                // Cancels by the show's paId, then clears the toggle.
                NotificationHelper.cancelIntent(show.paId, view.context)
                view.isActivated = false
                Toast.makeText(
                    view.context,
                    "Reminder canceled for this show",
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> {

                // Indices here must line up with the when branches below, and the chosen label is
                // echoed in the confirmation toast.
                val reminders = arrayOf(
                    "When show starts",
                    "5 minutes before",
                    "10 minutes before",
                    "15 minutes before",
                    "30 minutes before",
                    "One hour before"
                )
                // Closing the dialog without picking a row calls no listener, so the view and the
                // reminders stay unchanged.
                MaterialAlertDialogBuilder(view.context)
                    .setTitle("Remind Me")
                    .setItems(reminders) { dialog, selected ->
                        val reminderTime: Long
                        // Every branch assigns both values, so they can be vals.
                        val minutes: Int
                        // Offsets are in seconds before start: choice 3 gives startTimeStamp - 900
                        // and 15 minutes.
                        when (selected) {
                            1 -> {
                                reminderTime = show.startTimeStamp - 300
                                minutes = 5
                            }
                            2 -> {
                                reminderTime = show.startTimeStamp - 600
                                minutes = 10
                            }

                            3 -> {
                                reminderTime = show.startTimeStamp - 15 * 60
                                minutes = 15
                            }

                            4 -> {
                                reminderTime = show.startTimeStamp - 30 * 60
                                minutes = 30
                            }
                            5 -> {
                                reminderTime = show.startTimeStamp - 60 * 60
                                minutes = 60
                            }
                            else -> {
                                // Index 0, and any other index, reminds at the start itself with 0
                                // minutes.
                                minutes = 0
                                reminderTime = show.startTimeStamp
                            }
                        }


                        dialog.dismiss()

                        // reminderTime is in epoch seconds and minutes is the lead time. For
                        // example, choice 5 passes startTimeStamp - 3600 and 60.
                        NotificationHelper.scheduleNotification(
                            reminderTime,
                            minutes,
                            show,
                            channel,
                            context
                        )
                        // Throws ClassCastException unless context is a MainActivity.
                        view.isActivated = true
                        (context as MainActivity).getFirebaseAnalytics()
                            .logSimpleEvent("set_reminder", show.title)
                        // Echoes the chosen label, so choosing index 2 shows "You will get
                        // notified 10 minutes before".
                        Toast.makeText(
                            view.context,
                            "You will get notified ${reminders[selected]}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }.show()
            }
        }
    }
}
