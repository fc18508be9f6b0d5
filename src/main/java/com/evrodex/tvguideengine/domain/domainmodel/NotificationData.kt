/*
 * Extension functions on Intent that write a show's reminder fields into extras under fixed string
 * keys and read them back into a NotificationData. The keys used by bundleData and unBundleData
 * must stay identical, because a mismatch leaves a string extra missing on the way back.
 */
package com.evrodex.tvguideengine.domain.domainmodel

import android.content.Intent

/**
 * Copies the channel name and the show's fields into a NotificationData, then delegates to the
 * overload below. The prior value passes through unchanged.
 */
fun Intent.bundleData(show: Show, channel: Channel, prior: Int) {
    return this.bundleData(NotificationData(channel.name, show.showId, show.title, show.genre, show.specialisation, show.paId, show.startTimeStamp, show.endTimeStamp, prior))
}

fun Intent.bundleData(notificationData: NotificationData) {
    this.putExtra("channel_name", notificationData.channelName)
    this.putExtra("show_id", notificationData.showId)
    this.putExtra("show_title", notificationData.showTitle)
    this.putExtra("show_genre", notificationData.showGenre)
    this.putExtra("show_spec", notificationData.showSpecialization)
    this.putExtra("pa_id", notificationData.paId)
    this.putExtra("show_start_time", notificationData.showStartTime)
    this.putExtra("show_end_time", notificationData.showEndTime)
    this.putExtra("prior", notificationData.prior)
}

/**
 * Every string extra is force-unwrapped, so a missing key throws NullPointerException instead of
 * returning partial data.
 */
fun Intent.unBundleData(): NotificationData {
    val channelName = this.getStringExtra("channel_name")!!
    val showId = this.getStringExtra("show_id")!!
    val showTitle = this.getStringExtra("show_title")!!
    val showGenre = this.getStringExtra("show_genre")!!
    val showSpec = this.getStringExtra("show_spec")!!
    val paId = this.getStringExtra("pa_id")!!
    // Absent numeric extras fall back to 0, so a missing time or prior reads as zero instead of
    // failing.
    val startTime = this.getLongExtra("show_start_time", 0)
    val endTime = this.getLongExtra("show_end_time", 0)
    val prior = this.getIntExtra("prior", 0)
    return NotificationData(channelName, showId, showTitle, showGenre, showSpec, paId, startTime, endTime, prior)
}

/**
 * What a reminder alarm carries to the notification; times are epoch seconds, prior in minutes.
 */
data class NotificationData(
    val channelName: String,
    val showId: String,
    val showTitle: String,
    val showGenre: String,
    val showSpecialization: String,
    val paId: String,
    val showStartTime: Long,
    val showEndTime: Long,
    val prior: Int
)
