package com.evrodex.tvguideengine.data.netmodel

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Next airing of a favourite programme (api/shows/fetchprograminfo); times as
 * yyyy-MM-dd'T'HH:mm:ssZ.
 */
data class FavoriteShowNET(
    var channel: ChannelFAV,
    var previewPicture: String?,
    var startTimeString: String?,
    var endTimeString: String?
)

/**
 * Epoch milliseconds of a yyyy-MM-dd'T'HH:mm:ssZ time (e.g. 2024-05-01T20:00:00+0100), or null.
 */
fun String.stringToTimestamp(): Long? =
    try { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).parse(this)?.time } catch (e: Exception) { null }
