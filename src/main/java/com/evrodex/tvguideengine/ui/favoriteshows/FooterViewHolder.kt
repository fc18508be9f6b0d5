package com.evrodex.tvguideengine.ui.favoriteshows

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R

/**
 * The favourite-limit note with its subscribe button.
 */
class FooterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.viewholder_favorite_footer, parent, false)
)
