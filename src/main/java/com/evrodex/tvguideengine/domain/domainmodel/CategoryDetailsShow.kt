package com.evrodex.tvguideengine.domain.domainmodel

enum class ShowType { Series, Movie, NonClassified }

/**
 * One airing, in epoch seconds.
 */
data class TimeInterval(val startTimeStamp: Long, val endTimeStamp: Long)

/**
 * A show of a genre with all its airings: ids[i] is the show id of timeIntervals[i], the first one
 * being the next. relativeDayName and showProgress (-1 when not on air) belong to the first.
 */
data class CategoryDetailsShow(
    val title: String,
    val image: String,
    val channelName: String,
    val relativeDayName: String,
    val timeIntervals: List<TimeInterval>,
    val ids: List<String>,
    val programmeId: String?,
    val hasMultipleTimeSpots: Boolean,
    val type: ShowType,
    val showProgress: Int
)

fun getTimeIntervalString(interval: TimeInterval, timeSystem: Int): String =
    com.evrodex.tvguideengine.helper.getTimeIntervalString(interval.startTimeStamp * 1000, interval.endTimeStamp * 1000, timeSystem)

fun getTimeIntervalString(show: CategoryDetailsShow, timeSystem: Int): String =
    show.timeIntervals.firstOrNull()?.let { getTimeIntervalString(it, timeSystem) } ?: ""
