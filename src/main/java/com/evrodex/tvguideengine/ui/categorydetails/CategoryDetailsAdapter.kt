/*
 * Shows one genre's listing as a mixed list in which String items become sticky section headers
 * and CategoryDetailsShow items become show rows, with getItemViewType choosing by each element's
 * runtime type. ListAdapter diffs each submitted list with CategoryDetailDiffCallback, so callers
 * hand in whole new lists rather than changing items. Taps on show rows go out through the event
 * callback given to the constructor. Binding fills the title, the airing text, the type badge and
 * the progress bar, then loads the picture with Glide once the image view has been laid out.
 */
package com.evrodex.tvguideengine.ui.categorydetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.trading212.stickyheader.StickyHeader
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.CategoryDetailsShow
import com.evrodex.tvguideengine.domain.domainmodel.ShowType
import com.evrodex.tvguideengine.domain.domainmodel.getTimeIntervalString
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.PictureUrlBuilder

/**
 * The item type is Any because headers and shows share one list, and every lookup casts by
 * position.
 */
class CategoryDetailsAdapter(private val event: (CategoryDetailsEvent) -> Unit) :
    ListAdapter<Any, RecyclerView.ViewHolder>(CategoryDetailDiffCallback()) {

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_SHOW = 1
        const val VIEW_TYPE_UNKNOWN = -1
    }

    /**
     * Every view type other than VIEW_TYPE_SHOW, VIEW_TYPE_UNKNOWN included, gets a header holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == VIEW_TYPE_SHOW) CategoryShowViewHolder(parent).apply {
            itemView.setOnClickListener {
                // The position is read when the click happens, not at bind time, so the click
                // still finds the right item after the list shifts. The cast holds because only
                // show holders get this listener. A holder whose item was just removed has no
                // position, and its click is dropped.
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val show = currentList[absoluteAdapterPosition] as CategoryDetailsShow
                event(CategoryDetailsEvent.OnShowItemClick(show))
            }
        }
        else StickyHeaderViewHolder(parent)

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Only show rows are bound here; header holders keep their layout as inflated.
        if (holder is CategoryShowViewHolder) {
            val show = currentList[position] as CategoryDetailsShow
            holder.itemView.apply {
                findViewById<TextView>(R.id.textTitleCategoryShow).text = show.title
                // The plural form follows the number of airing intervals, so one interval picks
                // the singular text and three pick the plural. The format arguments are the
                // interval string, the relative day name and the channel name.
                findViewById<TextView>(R.id.textCategoryShowTimeInterval).text =
                    resources.getQuantityString(
                        R.plurals.cat_show_day_channel,
                        show.timeIntervals.size,
                        getTimeIntervalString(show, MyPreferenceManager.retrieveTimeSystem(holder.itemView.context)),
                        show.relativeDayName,
                        show.channelName
                    )

                findViewById<TextView>(R.id.showTypeBadge).apply {
                    // The when gives the visibility and sets the badge text as a side effect;
                    // NonClassified hides the badge and leaves its text as it was.
                    visibility = when (show.type) {
                        ShowType.Series -> {
                            findViewById<TextView>(R.id.showTypeBadge).text = "Series"
                            View.VISIBLE
                        }
                        ShowType.Movie -> {
                            findViewById<TextView>(R.id.showTypeBadge).text = "Movie"
                            View.VISIBLE
                        }
                        ShowType.NonClassified -> View.GONE
                    }
                }

                // A showProgress of -1 or lower means no progress; for example 40 shows the bar at
                // 40, while -1 hides it and leaves the old progress value untouched.
                findViewById<ProgressBar>(R.id.progressBarCategoryShow).apply {
                    if (show.showProgress > -1) progress = show.showProgress
                    visibility = if (show.showProgress > -1) View.VISIBLE else View.GONE
                }

                // Posting waits until the ImageView has been measured, so its real width goes to
                // PictureUrlBuilder and the requested picture matches the view size.
                holder.itemView.findViewById<ImageView>(R.id.imageCategoryShow).post {
                    val imageUrl =
                        PictureUrlBuilder(show.image).setWidth(
                            holder.itemView.findViewById<ImageView>(R.id.imageCategoryShow).width
                        )
                            .build()
                    Glide.with(context).load(imageUrl).into(findViewById(R.id.imageCategoryShow))
                }
            }

        }
    }

    /**
     * The type comes from the element's class alone, so header text and show objects can sit in
     * any order in the list.
     */
    override fun getItemViewType(position: Int): Int {
        return when (currentList[position]) {
            is CategoryDetailsShow -> VIEW_TYPE_SHOW
            is String -> VIEW_TYPE_HEADER
            else -> VIEW_TYPE_UNKNOWN
        }
    }

    class CategoryShowViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.adapter_category_show, parent, false)
    )

    /**
     * Inner so that getStickyId can read the adapter's currentList; the header string itself
     * serves as the sticky id.
     */
    inner class StickyHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.sticky_header, parent, false)
    ), StickyHeader {
        override fun getStickyId() = currentList[absoluteAdapterPosition] as String
    }
}
