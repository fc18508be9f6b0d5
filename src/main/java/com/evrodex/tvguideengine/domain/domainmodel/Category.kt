package com.evrodex.tvguideengine.domain.domainmodel

/**
 * A genre to explore: display name, server key and a few pictures of its shows.
 */
data class Category(val name: String, val key: String, val pictures: List<String>)
