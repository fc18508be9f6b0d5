package com.evrodex.tvguideengine.data.netmodel

import android.content.Context
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.notification.NotificationHelper

/**
 * Sets the alarm of one airing of a favourite's recurring reminder, favShowDb.prior minutes before
 * it starts. It is not stored as a "remind me" row: those are kept when the recurring reminder
 * is turned off.
 */
fun scheduleNotification(reminder: RecurringSchedulingInfoResponse, favShowDb: FavoriteShowDB, context: Context) {
    val show = Show(
        showId = reminder.showId,
        paId = reminder.paId,
        programmeId = favShowDb.programmeId,
        title = reminder.title,
        description = reminder.description,
        image = reminder.image,
        startTimeStamp = reminder.startTimeStamp,
        endTimeStamp = reminder.endTimeStamp,
        genre = reminder.genre,
        specialisation = reminder.specialisation
    )
    NotificationHelper.scheduleNotification(
        reminder.startTimeStamp - favShowDb.prior * 60L,
        favShowDb.prior,
        show,
        Channel(name = reminder.channelName),
        context,
        insertInDatabase = false
    )
}
