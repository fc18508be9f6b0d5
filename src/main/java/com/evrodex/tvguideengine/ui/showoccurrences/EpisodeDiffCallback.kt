package com.evrodex.tvguideengine.ui.showoccurrences

import androidx.recyclerview.widget.DiffUtil

/**
 * Episodes are matched by show id, the single menu row with itself; headers and the placeholder
 * by equality.
 */
class EpisodeDiffCallback : DiffUtil.ItemCallback<Content>() {
    override fun areItemsTheSame(oldItem: Content, newItem: Content): Boolean = when {
        oldItem is Content.MainContent && newItem is Content.MainContent ->
            oldItem.episode.showId == newItem.episode.showId
        oldItem is Content.Menus && newItem is Content.Menus -> true
        else -> oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: Content, newItem: Content): Boolean = oldItem == newItem
}
