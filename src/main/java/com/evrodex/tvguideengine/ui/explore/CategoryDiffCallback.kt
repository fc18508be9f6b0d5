package com.evrodex.tvguideengine.ui.explore

import androidx.recyclerview.widget.DiffUtil
import com.evrodex.tvguideengine.domain.domainmodel.Category

/**
 * Diff of genre cards: a card is the same while its genre key is; its contents are its name and
 * pictures.
 */
class CategoryDiffCallback : DiffUtil.ItemCallback<Category>() {
    override fun areItemsTheSame(oldItem: Category, newItem: Category): Boolean = oldItem.key == newItem.key

    override fun areContentsTheSame(oldItem: Category, newItem: Category): Boolean = oldItem == newItem
}
