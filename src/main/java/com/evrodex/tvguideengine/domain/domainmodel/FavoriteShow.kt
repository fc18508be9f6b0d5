/*
 * Mutable data for a favourite programme, with an optional timed airing on one channel and nested
 * recurring reminder settings.
 */
package com.evrodex.tvguideengine.domain.domainmodel

data class FavoriteShow(
    var programmeId: String,
    var title: String,
    var previewUrl: String,
    var occurrence: Occurrence?,
    var reminder: RecurringReminder
) {

    data class Occurrence(
        var channelName: String,
        var previewUrl: String,
        var startTimeMillis: Long,
        var endTimeMillis: Long
    )

    /**
     * copy() is shallow, so copies share both mutable lists, and prior defaults to 0.
     */
    data class RecurringReminder(
        var isActive: Boolean,
        var remindForRepeats: Boolean,
        var remindForChannels: MutableList<String>,
        var scheduledShows: MutableList<String>,
        var prior: Int = 0
    )
}
