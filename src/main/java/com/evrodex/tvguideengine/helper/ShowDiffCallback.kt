package com.evrodex.tvguideengine.helper

import androidx.recyclerview.widget.DiffUtil
import com.evrodex.tvguideengine.domain.domainmodel.Show

/**
 * Diff of show rows (Show) and day headers (String). A show whose title alone changed gets the
 * payload map "name" to the new title; any other change rebinds it.
 */
class ShowDiffCallback(private val oldList: List<Any>, private val newList: List<Any>) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return if (old is Show && new is Show) old.showId == new.showId else old == new
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val old = oldList[oldItemPosition] as? Show ?: return null
        val new = newList[newItemPosition] as? Show ?: return null
        return if (old.copy(title = new.title) == new) hashMapOf("name" to new.title) else null
    }
}
