/*
 * Converts a domain Show into a DBShow row. It copies the show's own fields in constructor order
 * and adds the channel name, the channel logo and the priority fixed when the mapper was built.
 */
package com.evrodex.tvguideengine.data.mapper

import com.evrodex.tvguideengine.data.dbmodel.DBShow
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show

/**
 * Each instance tags every mapped show with the same channel and prior. A null channel stores
 * empty strings for name and logo.
 */
class DmToDbShowMapper (private val channel: Channel? = null, private val prior: Int) : Mapper<Show, DBShow> {
    override fun map(input: Show): DBShow {
        return DBShow(
            input.paId,
            input.showId,
            input.title,
            input.description,
            input.image,
            input.startTimeStamp,
            input.endTimeStamp,
            channel?.name?:"",
            channel?.logo?:"",
            input.genre,
            input.specialisation,
            input.startTimeMF,
            input.endTimeMF,
            prior
        )
    }
}
