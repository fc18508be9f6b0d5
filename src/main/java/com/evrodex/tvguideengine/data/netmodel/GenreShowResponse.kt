package com.evrodex.tvguideengine.data.netmodel

import com.evrodex.tvguideengine.data.categoryshow.CategoryShow
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.domain.domainmodel.ShowType
import com.evrodex.tvguideengine.domain.domainmodel.TimeInterval

/**
 * Answer of api/shows/findbygenre: the requested genre key and the airings of its shows.
 */
data class GenreShowResponse(var genre: String = "", var result: List<Show> = emptyList())

/**
 * One row per programme (by programmeId, else title), its airings in time order.
 */
fun GenreShowResponse.toCategoryShowDB(): List<CategoryShow> =
    result.sortedBy { it.startTimeStamp }.groupBy { it.programmeId ?: it.title }.values.map { airings ->
        val first = airings.first()
        CategoryShow(
            genre = genre,
            title = first.title,
            image = first.image,
            channelName = first.channel?.name ?: "",
            programmeId = first.programmeId,
            type = when {
                first.specialisation == "film" -> ShowType.Movie
                first.isSeries -> ShowType.Series
                else -> ShowType.NonClassified
            },
            timeIntervals = airings.map { TimeInterval(it.startTimeStamp, it.endTimeStamp) },
            ids = airings.map { it.showId }
        )
    }
