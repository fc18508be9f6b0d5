package com.evrodex.tvguideengine.helper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateHelper {
    fun Date.dayString(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(this)
    }

    fun Date.startOfDay(): Date {
        // Parsing the date-only string gives midnight in the default time zone. Falls back to the
        // receiver if parsing returns null.
        return SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(this.dayString()) ?: this
    }

    fun Date.dayName(): String {
        return SimpleDateFormat("EEEE", Locale.UK).format(this)
    }

    fun Date.relativeDayName(): String {
        val today = Date()
        return when {
            // addDays changes its receiver, so it is applied to the new Date from startOfDay and
            // not to today.
            this.dayString() == today.startOfDay().addDays(-1).dayString() -> "Yesterday"
            this.dayString() == today.startOfDay().addDays(1).dayString() -> "Tomorrow"
            this.dayString() == today.dayString() -> "Today"
            else -> this.dayName()
        }
    }

    /**
     * Changes and returns the receiver itself. Each day adds exactly 24 hours.
     */
    fun Date.addDays(daysToAdd: Int): Date {
        this.time = this.time + daysToAdd * 24L * 60 * 60 * 1000
        return this
    }

    fun Date.toIsoString(): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(this)
    }
}
