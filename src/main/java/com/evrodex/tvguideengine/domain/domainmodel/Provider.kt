package com.evrodex.tvguideengine.domain.domainmodel

/**
 * Ad networks named in the remote ad config; anything else is UNKNOWN.
 */
enum class Provider { UNKNOWN, FAN, INMOBI }
