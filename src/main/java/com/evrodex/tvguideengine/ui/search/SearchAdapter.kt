/*
 * Shows a mixed search result list in a RecyclerView, where each item is a ShallowChannel, a
 * ShallowShow or one of the string keys for loading, no-data or placeholder rows. getItemViewType
 * maps each item to a view type, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder fills only the channel and show rows. Clicks on those rows pass the item at the
 * holder's current position to onItemClick. updateData replaces the whole list in place and
 * redraws every row.
 */
package com.evrodex.tvguideengine.ui.search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.bumptech.glide.Glide
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.netmodel.ShallowChannel
import com.evrodex.tvguideengine.data.netmodel.ShallowShow
import com.evrodex.tvguideengine.helper.PictureUrlBuilder

/**
 * updateData clears and refills items, so the list passed in here is mutated, and any caller
 * holding it sees the change.
 */
class SearchAdapter(
    private val items: ArrayList<Any>,
    private val onItemClick: (showOrChannel: Any) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object Types {
        const val KEY_LOADING = "loading"
        const val KEY_NO_DATA = "no_data"
        const val KEY_PLACEHOLDER = "placeholder"

        private const val TYPE_CHANNEL = 1
        private const val TYPE_SHOW = 2
        private const val TYPE_LOADING = 3
        private const val TYPE_NO_DATA = 4
        private const val TYPE_PLACEHOLDER = 5
        private const val TYPE_UNKNOWN = 6
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_CHANNEL -> (LayoutInflater.from(parent.context).let { ChannelViewHolder(it, parent) })
        TYPE_SHOW -> (LayoutInflater.from(parent.context).let { ShowViewHolder(it, parent) })
        TYPE_LOADING -> (LoadingViewHolder(parent))
        // TYPE_NO_DATA and TYPE_UNKNOWN both fall to the else branch, so an unrecognised item
        // shows the same "No results" row.
        TYPE_PLACEHOLDER -> NoDataViewHolder(parent, "Search for channels and shows")
        else -> NoDataViewHolder(parent, "No results")
    }

    override fun getItemCount(): Int = items.size

    fun updateData(newData: ArrayList<Any>) {
        items.clear()
        items.addAll(newData)
        notifyDataSetChanged()
    }

    /**
     * String keys are matched by equality, so an item equal to "loading" yields TYPE_LOADING, and
     * any other value yields TYPE_UNKNOWN.
     */
    override fun getItemViewType(position: Int) = when (val item: Any = items[position]) {
        is ShallowChannel -> TYPE_CHANNEL
        is ShallowShow -> TYPE_SHOW
        KEY_NO_DATA -> TYPE_NO_DATA
        KEY_LOADING -> TYPE_LOADING
        KEY_PLACEHOLDER -> TYPE_PLACEHOLDER
        else -> TYPE_UNKNOWN
    }

    /**
     * Loading and text rows have nothing to bind here because their content is fixed when the
     * holder is created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ChannelViewHolder -> holder.bind(items[position] as ShallowChannel)
            is ShowViewHolder -> holder.bind(items[position] as ShallowShow)
        }
    }

    inner class ChannelViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        ViewHolder(inflater.inflate(R.layout.adapter_search_channel, parent, false)) {

        init {
            // layoutPosition is read when the click happens, so the item matches the row's current
            // place and not the position it had when the listener was set.
            itemView.setOnClickListener {
                onItemClick(items[layoutPosition])
            }
        }

        internal fun bind(channel: ShallowChannel) {
            itemView.findViewById<TextView>(R.id.channelName).text = channel.name
            Glide.with(itemView.context)
                .load(channel.logo)
                .into(itemView.findViewById<ImageView>(R.id.channelPreview))
        }
    }

    inner class ShowViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        ViewHolder(inflater.inflate(R.layout.adapter_search_show, parent, false)) {

        init {
            itemView.setOnClickListener {
                onItemClick(items[layoutPosition])
            }
        }

        internal fun bind(show: ShallowShow) {
            itemView.findViewById<TextView>(R.id.showTitle).text = show.title

            // post delays this work until after layout, so the ImageView's measured width is known
            // and can size the requested picture.
            itemView.findViewById<ImageView>(R.id.showPreview).post {
                val url = PictureUrlBuilder(show.image)
                    .setWidth(itemView.findViewById<ImageView>(R.id.showPreview).width)
                    .build()

                Glide.with(itemView.context)
                    .load(url)
                    .placeholder(ContextCompat.getDrawable(itemView.context, R.drawable.placeholder))
                    .error(ContextCompat.getDrawable(itemView.context, R.drawable.placeholder))
                    .into(itemView.findViewById<ImageView>(R.id.showPreview))
            }
        }
    }

    inner class LoadingViewHolder(parent: ViewGroup) :
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_search_loading, parent, false)
        )

    inner class NoDataViewHolder(parent: ViewGroup, text: String) :
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_search_no_data, parent, false)) {

        init {
            // The message is set only once, here, because onBindViewHolder never rebinds this
            // holder.
            itemView.findViewById<TextView>(R.id.noDataView).text = text
        }
    }
}
