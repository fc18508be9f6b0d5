package com.evrodex.tvguideengine.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A show with a "remind me" alarm; id is the show's paId (the alarm's request code), times in
 * epoch seconds, prior in minutes.
 */
@Entity
data class DBShow(
    @PrimaryKey val id: String,
    val showId: String,
    val title: String,
    val description: String,
    val imageUrl: String,
    val startTimeStamp: Long,
    val endTimeStamp: Long,
    val channelName: String,
    val channelLogoUrl: String,
    val genre: String,
    val specialization: String,
    val starTimeMF: String,
    val endTimeMF: String,
    val prior: Int
)
