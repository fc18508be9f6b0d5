package com.evrodex.tvguideengine.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.CalendarContract
import android.widget.Toast

/**
 * Opens the calendar app on a new event for a show (times in epoch milliseconds, the channel as
 * the place).
 */
fun Activity.insertEvent(paId: String, startMillis: Long, endMillis: Long, title: String, description: String, channelName: String) {
    val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
        .putExtra(CalendarContract.Events.TITLE, title)
        .putExtra(CalendarContract.Events.DESCRIPTION, description)
        .putExtra(CalendarContract.Events.EVENT_LOCATION, channelName)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "No calendar app found", Toast.LENGTH_LONG).show()
    }
}
