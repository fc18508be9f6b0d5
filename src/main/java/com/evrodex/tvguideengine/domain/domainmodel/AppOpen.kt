/*
 * Switch for app-open ads, which are on by default.
 */
package com.evrodex.tvguideengine.domain.domainmodel

data class AppOpen(
    var enabled: Boolean = true
)
