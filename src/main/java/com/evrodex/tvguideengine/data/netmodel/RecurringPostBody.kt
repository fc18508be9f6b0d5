package com.evrodex.tvguideengine.data.netmodel

/**
 * One programme in the "programs" form field of api/shows/recurringreminderinfo (as JSON).
 */
data class RecurringPostBody(
    val programmeId: String,
    val remindForRepeats: Boolean,
    val remindForChannels: List<String>
)

/**
 * One airing to remind of, answered by api/shows/recurringreminderinfo; times in epoch seconds.
 */
data class RecurringSchedulingInfoResponse(
    var paId: String = "",
    var showId: String = "",
    var title: String = "",
    var description: String = "",
    var image: String = "",
    var genre: String = "",
    var specialisation: String = "",
    var startTimeStamp: Long = 0,
    var endTimeStamp: Long = 0,
    var channelName: String = ""
)
