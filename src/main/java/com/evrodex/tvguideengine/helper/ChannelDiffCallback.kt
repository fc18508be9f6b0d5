package com.evrodex.tvguideengine.helper

import androidx.recyclerview.widget.DiffUtil
import com.evrodex.tvguideengine.domain.domainmodel.Channel

/**
 * Diff of channel rows, matched by id. A row whose logo or current show changed gets a payload
 * map: "logo" to the new logo, "currentShow" to the new Channel; any other change rebinds it.
 */
class ChannelDiffCallback(private val oldList: ArrayList<Any>, private val newList: ArrayList<Any>) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        (oldList[oldItemPosition] as Channel).id == (newList[newItemPosition] as Channel).id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val old = oldList[oldItemPosition] as Channel
        val new = newList[newItemPosition] as Channel
        if (old.copy(logo = new.logo, currentShow = new.currentShow) != new) return null
        return HashMap<String, Any>().apply {
            if (old.logo != new.logo) put("logo", new.logo)
            if (old.currentShow != new.currentShow) put("currentShow", new)
        }
    }
}
