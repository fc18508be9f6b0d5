/*
 * Mutable holder for one episode airing: show, programme and channel identifiers, series position,
 * new and repeat flags, and start and end timestamps. Every field has a default, so an empty
 * instance can be built and filled later.
 */
package com.evrodex.tvguideengine.domain.domainmodel

data class Episode(


        var showId: String = "",
        var programmeId: String? = "",
        var channelId: String = "",
        var channelName: String = "",
        var image: String? = null,
        var continuationState: String = "",

        var episodeId: String = "",
        var episodePositionInSeries: String = "",
        var season: String = "",
        var genre: String = "",
        var isNewSeries: Boolean = false,
        var isRepeat: Boolean = false,
        var previewUrl: String = "",
        var title: String = "",
        var startTimestamp: Long = 0,
        var endTimestamp: Long = 0
)
