package com.evrodex.tvguideengine.data.dbmodel

import java.io.Serializable

/**
 * A channel that can be put in a custom list (stored inside DBList as JSON).
 */
data class ListableChannel(var name: String = "", var logo: String? = null) : Serializable
