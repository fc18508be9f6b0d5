package com.evrodex.tvguideengine.ui.categorydetails

import androidx.recyclerview.widget.DiffUtil
import com.evrodex.tvguideengine.domain.domainmodel.CategoryDetailsShow

/**
 * Diff of category details rows: a show is the same row while its programme (or, without one, its
 * title) is the same, as the airings are grouped; a String header is the same row while its text is.
 */
class CategoryDetailDiffCallback : DiffUtil.ItemCallback<Any>() {
    override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
        if (oldItem is CategoryDetailsShow && newItem is CategoryDetailsShow)
            (oldItem.programmeId ?: oldItem.title) == (newItem.programmeId ?: newItem.title)
        else oldItem is String && oldItem == newItem

    // Both kinds are data classes or Strings, so equality compares their contents.
    override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean = oldItem == newItem
}
