/*
 * Wraps a channel list; the timeline and prime-time caches store this form.
 */
package com.evrodex.tvguideengine.data.netmodel

import com.evrodex.tvguideengine.domain.domainmodel.Channel

data class ListChannelsResponse(var channels: List<Channel> = emptyList())
