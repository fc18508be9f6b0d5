/*
 * Gson model for a channel holding only an optional name.
 */
package com.evrodex.tvguideengine.data.netmodel

import com.google.gson.annotations.SerializedName

data class ChannelEp(

    @SerializedName("name")
    var name: String?

)
