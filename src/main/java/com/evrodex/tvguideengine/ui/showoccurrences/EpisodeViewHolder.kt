/*
 * Holds an episode row; viewholder_episode is inflated with the parent's layout params but left
 * unattached, because RecyclerView adds item views itself.
 */
package com.evrodex.tvguideengine.ui.showoccurrences

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R

class EpisodeViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.viewholder_episode, parent, false)
)
