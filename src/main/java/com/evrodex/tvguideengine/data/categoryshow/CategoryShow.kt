package com.evrodex.tvguideengine.data.categoryshow

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evrodex.tvguideengine.domain.domainmodel.ShowType
import com.evrodex.tvguideengine.domain.domainmodel.TimeInterval

/**
 * Cached show of a genre (see GenreShowResponse.toCategoryShowDB); ids[i] airs at timeIntervals[i].
 */
@Entity
data class CategoryShow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val genre: String,
    val title: String,
    val image: String,
    val channelName: String,
    val programmeId: String?,
    val type: ShowType,
    val timeIntervals: List<TimeInterval>,
    val ids: List<String>
)
