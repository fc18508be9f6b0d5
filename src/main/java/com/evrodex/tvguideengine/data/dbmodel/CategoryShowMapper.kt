package com.evrodex.tvguideengine.data.dbmodel

import com.evrodex.tvguideengine.data.categoryshow.CategoryShow
import com.evrodex.tvguideengine.domain.domainmodel.CategoryDetailsShow
import com.evrodex.tvguideengine.domain.domainmodel.getShowProgress
import com.evrodex.tvguideengine.helper.relativeDayName
import java.util.Date

/**
 * Day name and progress are those of the first airing, worked out now; progress is -1 when that
 * airing is not on air.
 */
fun List<CategoryShow>.toCategoryShow(): List<CategoryDetailsShow> = map { row ->
    val next = row.timeIntervals.firstOrNull()
    val now = System.currentTimeMillis() / 1000
    CategoryDetailsShow(
        row.title, row.image, row.channelName,
        next?.let { Date(it.startTimeStamp * 1000).relativeDayName() } ?: "",
        row.timeIntervals, row.ids, row.programmeId, row.ids.size > 1, row.type,
        if (next != null && now in next.startTimeStamp..next.endTimeStamp) getShowProgress(next.startTimeStamp, next.endTimeStamp) else -1
    )
}
