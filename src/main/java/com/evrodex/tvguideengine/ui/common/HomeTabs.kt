package com.evrodex.tvguideengine.ui.common

import com.evrodex.tvguideengine.R

/*
 * The home tab is stored as its position in R.array.home_tabs: Live, Timeline, Prime time, Explore, Favourites.
 * An unknown position falls back to Live.
 */

fun tabPosToId(position: Int): Int = when (position) {
    1 -> R.id.nav_timeline
    2 -> R.id.nav_prime_time
    3 -> R.id.nav_categories
    4 -> R.id.favoriteShowsFragment
    else -> R.id.nav_home
}

fun tabPosToName(position: Int): String = when (position) {
    1 -> "Timeline"
    2 -> "Prime time"
    3 -> "Explore"
    4 -> "Favourites"
    else -> "Live"
}
