package com.evrodex.tvguideengine.ui.showoccurrences

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R

/**
 * The include-repeats row at the top of the list.
 */
class MenuViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.viewholder_occ_menu, parent, false)
)
