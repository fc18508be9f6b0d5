/*
 * Wraps the channels offered for custom lists; empty by default.
 */
package com.evrodex.tvguideengine.data.netmodel

import com.evrodex.tvguideengine.data.dbmodel.ListableChannel

data class ShallowChannelResponseModel(var channels: List<ListableChannel> = emptyList())
