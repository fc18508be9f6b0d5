/*
 * Keeps its own copy of the items and delegates holder creation and binding to the two lambdas
 * supplied at construction.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Generic adapter: createHolder creates a holder and onBind fills it with one item.
 */
class HorizontalListAdapter<V : RecyclerView.ViewHolder, Item>(
    val createHolder: (ViewGroup) -> V,
    val onBind: (V, Item) -> Unit
) : RecyclerView.Adapter<V>() {

    private val itemList = mutableListOf<Item>()
    fun submitList(newItems: List<Item>) {
        // Clearing and then copying means later changes to the caller's list are not shown until
        // the next submitList.
        itemList.clear()
        itemList.addAll(newItems)
        // Every row is redrawn, with no per-item change animations.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): V {
        return createHolder.invoke(parent)
    }

    override fun onBindViewHolder(holder: V, position: Int) {
        onBind.invoke(holder, itemList[position])
    }
}
