package com.evrodex.tvguideengine.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow

/**
 * A followed programme and its recurring reminder: remindForChannels are channel ids,
 * scheduledShows the paIds of the alarms set for it, prior in minutes.
 */
@Entity
data class FavoriteShowDB(
    @PrimaryKey val programmeId: String,
    var title: String,
    var image: String,
    var addedTimestamp: Long,
    var recurrentEnabled: Boolean = false,
    var remindForRepeats: Boolean = true,
    var remindForChannels: List<String> = listOf(),
    var prior: Int = 0,
    var scheduledShows: List<String> = listOf(),
    var modified: Boolean = false
)

fun FavoriteShowDB.toFavoriteShow() = FavoriteShow(
    programmeId, title, image, null,
    FavoriteShow.RecurringReminder(recurrentEnabled, remindForRepeats, remindForChannels.toMutableList(), scheduledShows.toMutableList(), prior)
)
