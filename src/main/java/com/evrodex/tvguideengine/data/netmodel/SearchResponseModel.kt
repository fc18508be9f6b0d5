package com.evrodex.tvguideengine.data.netmodel

import java.io.Serializable

/**
 * Answer of api/channels/search: matching channels, then matching shows.
 */
data class SearchResponseModel(var response: SearchResult = SearchResult()) {
    data class SearchResult(
        var channels: List<ShallowChannel> = emptyList(),
        var shows: List<ShallowShow> = emptyList()
    )
}

/**
 * shows[0] is the show on air now.
 */
data class ShallowChannel(var name: String = "", var logo: String = "", var shows: List<Id> = emptyList()) : Serializable

data class ShallowShow(var title: String = "", var image: String = "") : Serializable

data class Id(var id: String = "") : Serializable
