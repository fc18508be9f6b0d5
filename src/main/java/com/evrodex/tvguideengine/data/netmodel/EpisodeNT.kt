/*
 * Gson model for one episode entry as sent by the server. It covers programme, episode and season
 * ids, the nested channel, genre, link, image, title, repeat flags and start and end times. Every
 * field is nullable, so absent JSON keys leave null.
 */
package com.evrodex.tvguideengine.data.netmodel

import com.google.gson.annotations.SerializedName

/**
 * Several properties differ from their JSON keys. showId reads "id", previewUrl reads "Image", and
 * startTime and endTime read "StartTimeMF" and "EndTimeMF".
 */
data class EpisodeNT(
    @SerializedName("id")
    var showId: String?,

    @SerializedName("ProgrammeId")
    var programmeId: String?,

    @SerializedName("channelId")
    var channelId: String?,

    @SerializedName("channel")
    var channel: ChannelEp?,

    @SerializedName("ContinuationState")
    var continuationState: String?,

    @SerializedName("EpisodeId")
    var episodeId: String?,

    @SerializedName("EpisodePositionInSeries")
    var episodePositionInSeries: String?,

    @SerializedName("Season")
    var season: String?,

    @SerializedName("Genre")
    var genre: String?,

    @SerializedName("Link")
    var link: String?,

    @SerializedName("IsNewSeries")
    var isNewSeries: Boolean?,

    @SerializedName("IsRepeat")
    var isRepeat: Boolean?,

    @SerializedName("Image")
    var previewUrl: String?,

    @SerializedName("Title")
    var title: String?,

    @SerializedName("StartTimeMF")
    var startTime: String?,

    @SerializedName("EndTimeMF")
    var endTime: String?

)
