/*
 * Row kinds for the occurrences list. EpisodeDiffCallback matches MainContent rows by show id,
 * Menus rows always, and the rest by equality.
 */
package com.evrodex.tvguideengine.ui.showoccurrences

import com.evrodex.tvguideengine.domain.domainmodel.Episode

/**
 * One row of the show occurrences list.
 */
sealed class Content {
    data class MainContent(val episode: Episode) : Content()
    data class Header(val title: String) : Content()
    object NoContent : Content()
    data class Menus(val includeRepeats: Boolean) : Content()
}
