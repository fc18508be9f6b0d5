package com.evrodex.tvguideengine.ui.common

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A view holder that inflates its own layout into [parent] and shows one item of type T.
 */
abstract class BaseViewHolder<T>(parent: ViewGroup, @LayoutRes layout: Int) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {

    abstract fun bind(item: T)
}
