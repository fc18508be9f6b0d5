/*
 * Builds Channel objects from a channel listing response. Each missing name, logo or id, and each
 * missing show channel id or description, is replaced by an empty string.
 */
package com.evrodex.tvguideengine.data.mapper

import com.evrodex.tvguideengine.data.netmodel.ListChannelsResponse
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show

class NullableInputListMapper : Mapper<ListChannelsResponse, ArrayList<Channel>> {
    override fun map(input: ListChannelsResponse): ArrayList<Channel> {
        val channels = input.channels
        // An empty channel list in the response yields an empty result.
        val channelsList: ArrayList<Channel> = arrayListOf()
        channels.forEach{
            val channel = Channel(it.name ?: "", it.logo ?: "", it.id ?: "")
            // A null show still adds a Show with empty strings. Only channelId and description are
            // copied, so other Show fields keep their defaults.
            it.shows.forEach{show ->
                channel.shows.add(Show (
                    channelId = show?.channelId ?: "",
                    description = show?.description ?: "",
                ))
            }
            channelsList.add(channel)
        }
        return channelsList
    }
}
