/*
 * Recurring reminder settings for a programme; defaults: no channels selected, repeats included,
 * prior zero.
 */
package com.evrodex.tvguideengine.domain.domainmodel

data class RecurringReminderInfo(
    var programmeId: String,
    var title: String,
    var imageUrl: String,
    var channels: List<String>,
    var selectedChannels: Set<String> = emptySet(),
    var includeRepeats: Boolean = true,
    var prior: Int = 0
)
