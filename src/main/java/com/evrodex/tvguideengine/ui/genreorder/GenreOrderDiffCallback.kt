/*
 * Tells the genre list which rows are the same genre and when a matched row needs rebinding.
 */
package com.evrodex.tvguideengine.ui.genreorder

import androidx.recyclerview.widget.DiffUtil
import com.evrodex.tvguideengine.domain.domainmodel.GenreOrder

/**
 * Genres are matched by their key.
 */
class GenreOrderDiffCallback : DiffUtil.ItemCallback<GenreOrder>() {
    override fun areItemsTheSame(oldItem: GenreOrder, newItem: GenreOrder): Boolean = oldItem.key == newItem.key

    /**
     * Relies on GenreOrder's equals to decide whether a matched row rebinds.
     */
    override fun areContentsTheSame(oldItem: GenreOrder, newItem: GenreOrder): Boolean = oldItem == newItem
}
