/*
 * Formats and compares dates for display, using fixed UK-locale patterns and the default time
 * zone. The DateHelper object holds member extensions that are reachable only inside its scope,
 * while the top-level extensions of the same names need no such scope. The two differ in
 * relativeDayName, whose top-level form appends the day and month for dates outside the current
 * week.
 */
package com.evrodex.tvguideengine.helper

import android.text.format.DateUtils
import com.evrodex.tvguideengine.domain.domainmodel.pattern
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateHelper {
    fun Date.dayString(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(this)
    }

    fun Date.startOfDay(): Date {
        return SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(this.dayString()) ?: this
    }

    fun Date.dayName(): String {
        return SimpleDateFormat("EEEE", Locale.UK).format(this)
    }

    fun Date.relativeDayName(): String {
        val today = Date()
        return when {
            this.dayString() == today.startOfDay().addDays(-1).dayString() -> "Yesterday"
            this.dayString() == today.startOfDay().addDays(1).dayString() -> "Tomorrow"
            this.dayString() == today.dayString() -> "Today"
            else -> this.dayName()
        }
    }

    fun Date.addDays(daysToAdd: Int): Date {
        this.time = this.time + daysToAdd * 24L * 60 * 60 * 1000
        return this
    }

    fun Date.toIsoString(): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(this)
    }
}

fun Date.dayString(): String = SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(this)

/**
 * Reparses the day string to get local midnight of the same day; the receiver is returned if
 * parsing yields null.
 */
fun Date.startOfDay(): Date = SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(this.dayString()) ?: this

fun Date.dayName(): String = SimpleDateFormat("EEEE", Locale.UK).format(this)

fun Date.relativeDayName(): String {
    val today = Date()
    return when {
        // startOfDay returns a new Date, so addDays mutating it leaves today intact for the later
        // comparisons.
        this.dayString() == today.startOfDay().addDays(-1).dayString() -> "Yesterday"
        this.dayString() == today.startOfDay().addDays(1).dayString() -> "Tomorrow"
        this.dayString() == today.dayString() -> "Today"
        else -> {
            "${dayName()}${if (!withinThisWeek(this.time))  "  ${SimpleDateFormat("d/M", Locale.UK).format(this)}" else ""}"
        }
    }
}

/**
 * Mutates and returns the receiver, adding whole 24-hour steps in milliseconds; -1 subtracts
 * 86,400,000.
 */
fun Date.addDays(daysToAdd: Int): Date {
    this.time = this.time + daysToAdd * 24L * 60 * 60 * 1000
    return this
}

fun Date.toIsoString(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(this)

fun Date.isToday(): Boolean = DateUtils.isToday(this.time)

/**
 * True only when both the week of year and the calendar year match now, with week numbering taken
 * from the default locale.
 */
fun withinThisWeek(timeMillis: Long): Boolean {
    val currentCalendar = Calendar.getInstance()
    val week: Int = currentCalendar.get(Calendar.WEEK_OF_YEAR)
    val year: Int = currentCalendar.get(Calendar.YEAR)
    val targetCalendar = Calendar.getInstance()
    targetCalendar.setTimeInMillis(timeMillis)
    val targetWeek: Int = targetCalendar.get(Calendar.WEEK_OF_YEAR)
    val targetYear: Int = targetCalendar.get(Calendar.YEAR)
    return week == targetWeek && year == targetYear
}

fun getTimeIntervalString(startTimeMillis: Long, endTimeMillis: Long, timeSystem: Int = 24): String {
    val dateFormat = SimpleDateFormat(pattern(timeSystem), Locale.UK)
    // The combined string is lowercased with Locale.ROOT, so any letters the pattern yields come
    // out in lower case.
    return (dateFormat.format(Date(startTimeMillis)) + " - " + dateFormat.format(Date(endTimeMillis))).lowercase(Locale.ROOT)
}

fun getTimeString(timeMillis: Long, timeSystem: Int = 24): String {
    val dateFormat = SimpleDateFormat(pattern(timeSystem), Locale.UK)
    return dateFormat.format(Date(timeMillis))
}
