package com.evrodex.tvguideengine.domain.domainmodel

import com.evrodex.tvguideengine.helper.getTimeString
import java.io.Serializable

/**
 * One airing of a programme, as the server sends it (JSON keys are the property names). Start and
 * end are epoch seconds; startTimeMF and endTimeMF are the same times as yyyy-MM-dd'T'HH:mm:ssZ.
 */
data class Show(
    var showId: String = "",
    var paId: String = "",
    var programmeId: String? = null,
    var title: String = "",
    var description: String = "",
    var image: String = "",
    var startTimeStamp: Long = 0,
    var endTimeStamp: Long = 0,
    var startTimeMF: String = "",
    var endTimeMF: String = "",
    var genre: String = "",
    var specialisation: String = "",
    var channelId: String = "",
    var channel: Channel? = null,
    var season: String? = null,
    var episodePositionInSeries: String? = null,
    var link: String? = null,
    var isSeries: Boolean = false,
    var isRepeat: Boolean = false,
    var filmStarRating: String? = null,
    var additionalInfo: AdditionalInfo? = null
) : Serializable {
    /** Start time of day in the given time system (12 or 24). */
    val startTime: (Int) -> String get() = { getTimeString(startTimeStamp * 1000, it) }
    val endTime: (Int) -> String get() = { getTimeString(endTimeStamp * 1000, it) }

    data class AdditionalInfo(
        var title: String? = null,
        var genre: String? = null,
        var runtime: String? = null,
        var rated: String? = null,
        var released: String? = null,
        var director: String? = null,
        var actors: String? = null,
        var imdbID: String? = null,
        var imdbRating: String? = null,
        var imdbVotes: String? = null,
        var seriesID: String? = null
    ) : Serializable
}
