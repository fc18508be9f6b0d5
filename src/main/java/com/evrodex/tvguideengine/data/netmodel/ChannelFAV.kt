/*
 * Gson model for a channel with an optional name and id.
 */
package com.evrodex.tvguideengine.data.netmodel

import com.google.gson.annotations.SerializedName

data class ChannelFAV(

    @SerializedName("name")
    var name: String?,

    @SerializedName("id")
    var id: String?
)
