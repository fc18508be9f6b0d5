package com.evrodex.tvguideengine.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A custom channel list; channelNames keeps the user's order.
 */
@Entity
data class DBList(
    @PrimaryKey val id: String,
    var name: String,
    var lastUpdated: Long,
    var channelNames: ArrayList<ListableChannel>
) : Serializable
