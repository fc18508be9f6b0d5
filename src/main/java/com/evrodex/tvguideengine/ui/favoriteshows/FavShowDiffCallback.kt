package com.evrodex.tvguideengine.ui.favoriteshows

import androidx.recyclerview.widget.DiffUtil

/**
 * Favourites are matched by programme id, the single footer with itself, headers by title.
 */
class FavShowDiffCallback : DiffUtil.ItemCallback<Content>() {
    override fun areItemsTheSame(oldItem: Content, newItem: Content): Boolean = when {
        oldItem is Content.MainContent && newItem is Content.MainContent ->
            oldItem.favoriteShow.programmeId == newItem.favoriteShow.programmeId
        oldItem is Content.Footer && newItem is Content.Footer -> true
        else -> oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: Content, newItem: Content): Boolean = oldItem == newItem
}
