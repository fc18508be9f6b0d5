/*
 * Describes the next airings of a programme as the server returns them. Converts them to domain
 * Episodes, turning the string times into epoch milliseconds and filling missing text with
 * defaults.
 */
package com.evrodex.tvguideengine.data.netmodel

import com.evrodex.tvguideengine.domain.domainmodel.Episode

/**
 * Answer of api/shows/nextshows and nextshowsbytitle.
 */
data class ShowNextEpisodesResponse(var result: List<EpisodeNT> = emptyList())

/**
 * Times become epoch milliseconds; an airing whose times do not parse is left out.
 */
fun List<EpisodeNT>.toEpisodes(): List<Episode> = mapNotNull { e ->
    val start = e.startTime?.stringToTimestamp() ?: return@mapNotNull null
    /**
     * The end time must parse as well, or the airing is dropped.
     */
    val end = e.endTime?.stringToTimestamp() ?: return@mapNotNull null
    /**
     * Missing text becomes "" and missing flags false. The image stays nullable, while previewUrl
     * falls back to "".
     */
    Episode(
        showId = e.showId ?: "",
        programmeId = e.programmeId,
        channelId = e.channelId ?: "",
        channelName = e.channel?.name ?: "",
        image = e.previewUrl,
        continuationState = e.continuationState ?: "",
        episodeId = e.episodeId ?: "",
        episodePositionInSeries = e.episodePositionInSeries ?: "",
        season = e.season ?: "",
        genre = e.genre ?: "",
        isNewSeries = e.isNewSeries ?: false,
        isRepeat = e.isRepeat ?: false,
        previewUrl = e.previewUrl ?: "",
        title = e.title ?: "",
        startTimestamp = start,
        endTimestamp = end
    )
}
