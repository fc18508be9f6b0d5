/*
 * Top-level helpers turn a Show's start and end timestamps, in Unix seconds, into display values:
 * elapsed percentage, live status, a time range and fallback genre, season and duration text. Each
 * reads the clock or the show's fields at call time and keeps no state. Channel carries a
 * provider's listing of shows.
 */
package com.evrodex.tvguideengine.domain.domainmodel

import com.evrodex.tvguideengine.helper.getSEASON
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.time.DurationFormatUtils

/**
 * 12 maps to a 12-hour pattern with an am/pm marker; 24 and any other value give the 24-hour
 * pattern.
 */
val pattern: (Int) -> String = { timeSystem: Int ->
    when (timeSystem) {
        12 -> {
            "h:mm a"
        }
        24 -> {
            "H:mm"
        }
        else -> {
            "H:mm"
        }
    }
}

/**
 * Example: start 1000, end 2000 and now 1250 give 25. Past the end gives 100, before the start 0.
 */
fun getShowProgress(startTimestamp: Long, endTimestamp: Long): Int {
    val now = System.currentTimeMillis() / 1000
    return if (now in startTimestamp..endTimestamp) {
        (((now - startTimestamp).toFloat() / (endTimestamp - startTimestamp)) * 100).toInt()
    } else if (now > endTimestamp) {
        100
    } else {
        0
    }
}

fun getShowProgress(show: Show): Int {
    return getShowProgress(show.startTimeStamp, show.endTimeStamp)
}

/**
 * Returns 0 while on air (both ends inclusive), -1 once ended and 1 before it starts.
 */
fun isShowLive(show: Show): Int {
    val now = System.currentTimeMillis() / 1000
    if (now in show.startTimeStamp..show.endTimeStamp) {
        return 0
    } else if (now > show.endTimeStamp) {
        return -1
    } else {
        return 1
    }
}

/**
 * Seconds are scaled to milliseconds for Date. The lowercase call turns "PM" into "pm", so
 * timeSystem 12 gives e.g. "9:00 pm - 10:30 pm".
 */
fun getTimeIntervalString(show: Show, timeSystem: Int): String {
    val format = SimpleDateFormat(pattern.invoke(timeSystem), Locale.UK)
    return (format.format(Date(show.startTimeStamp * 1000)) + " - " + format.format(Date(show.endTimeStamp * 1000)))
        .lowercase()
}

/**
 * Prefers the additional info genre. Otherwise it uses the show's own genre with two raw keys
 * reworded and the first letter capitalized, or null if that is empty.
 */
fun Show.getResolvedGenre(): String? {
    val showGenre = additionalInfo?.genre
    return when {
        !showGenre.isNullOrEmpty() && "N/A" != showGenre -> {
            // "N/A" is a placeholder, so fall back to the show's own genre.
            showGenre
        }
        !genre.isNullOrEmpty() -> {
            StringUtils.capitalize(
                genre!!.replace("childrens", "Children")
                    .replace("current_affairs", "Current affairs")
            )
        }
        else -> null
    }
}

/**
 * Falls back to what getSEASON reads from link when season is null or empty; gives null when link
 * is null.
 */
fun Show.getResolvedSeason(): String? {
    return if (!season.isNullOrEmpty()) {
        season
    } else {
        link?.getSEASON()
    }
}

fun Show.getResolvedDuration(): String? {
    var durationString: String? = null

    if (!additionalInfo?.runtime.isNullOrEmpty()
    ) {
        durationString = additionalInfo!!.runtime
    }

    // Derives text from the show's length: 5400 seconds gives "1h 30m". 1800 gives "0h 30m",
    // trimmed to "30m". 7200 gives "2h 0m", trimmed to "2h".
    if (durationString==null) {
        durationString = DurationFormatUtils.formatDuration(
            (endTimeStamp - startTimeStamp) * 1000,
            "H'h' m'm'"
        )
        durationString = durationString.replace("^0+h ".toRegex(), "")
        durationString = durationString.replace(" 0+m".toRegex(), "")
    }

    return durationString
}

/**
 * Uses the same inclusive range as isShowLive, but returns a Boolean.
 */
fun Show.isLive(): Boolean {
    val now = System.currentTimeMillis() / 1000 //converting current timestamp from millis to seconds
    return startTimeStamp <= now
            && now <= endTimeStamp
}

/**
 * A channel as the server sends it (JSON keys are the property names); pos is its place in the
 * provider's order, currentShow the show on air.
 */
data class Channel(
    var name: String = "",
    var logo: String = "",
    var id: String = "",
    var pos: Int = 0,
    var primaryColor: String? = null,
    var packages: List<Package>? = null,
    var currentShow: Show = Show(),
    var shows: MutableList<Show> = mutableListOf()
) : Serializable
