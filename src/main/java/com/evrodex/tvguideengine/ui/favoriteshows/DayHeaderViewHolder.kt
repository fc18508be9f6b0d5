/*
 * Inflates the day-header row of the favourites list with the parent's layout params, leaving
 * attachment to RecyclerView.
 */
package com.evrodex.tvguideengine.ui.favoriteshows

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R

class DayHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.adapter_date_header, parent, false)
)
