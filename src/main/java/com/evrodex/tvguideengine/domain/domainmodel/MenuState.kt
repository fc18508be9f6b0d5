/*
 * Holds visibility flags for the sort, provider, region, search and list menus; every field is
 * mutable.
 */
package com.evrodex.tvguideengine.domain.domainmodel

/**
 * Six flags have no default, so every construction must pass sortMenuVisible through
 * searchMenuVisible.
 */
data class MenuState(
    var listNameVisible: Boolean = false,

    var sortMenuVisible: Boolean,
    var providerMenusVisible: Boolean,
    var regionMenuVisible: Boolean,
    var bbcRegionMenuVisible: Boolean,
    var itvRegionMenuVisible: Boolean,
    var searchMenuVisible: Boolean,
    var listMenusVisible: Boolean = false,
    var genreOrderVisible: Boolean = false,
    var includeRadiosVisible: Boolean = false
)
