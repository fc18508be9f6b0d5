package com.evrodex.tvguideengine.data.netmodel

import com.evrodex.tvguideengine.domain.domainmodel.RecurringReminderInfo

/**
 * Answer of api/shows/programinfo: a programme and the ids of the channels that air it.
 */
data class RecurringReminderInfoNET(
    var programmeId: String? = null,
    var title: String? = null,
    var image: String? = null,
    var channels: List<String>? = null
)

/**
 * Null when the programme id or title is missing.
 */
fun RecurringReminderInfoNET.toRecurringReminder(): RecurringReminderInfo? {
    return RecurringReminderInfo(programmeId ?: return null, title ?: return null, image ?: "", channels ?: emptyList())
}
