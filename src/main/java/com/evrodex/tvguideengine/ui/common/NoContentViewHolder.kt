package com.evrodex.tvguideengine.ui.common

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R

/**
 * The empty-list row (R.layout.viewholder_no_content: iconView, textView); the adapter sets its icon and text.
 */
class NoContentViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.viewholder_no_content, parent, false)
)
