/*
 * Turns a list of Content items (day headers, favorite shows and a footer) into three kinds of
 * RecyclerView rows, and FavShowDiffCallback works out what changed between lists. getItemViewType
 * maps each Content subtype to a number, and onCreateViewHolder uses that number to choose the
 * holder. Click listeners are attached once per holder. At click time they look up the current
 * item by adapter position and pass events through eventPipelineCallback. Binding fills in the
 * title, reminder icon, schedule text, live progress bar and preview image, and a Boolean payload
 * updates the reminder flag before the full bind.
 */
package com.evrodex.tvguideengine.ui.favoriteshows

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow
import com.evrodex.tvguideengine.domain.domainmodel.getShowProgress
import com.evrodex.tvguideengine.helper.getTimeIntervalString
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.PictureUrlBuilder

/**
 * Adapter responsible for [FavoriteShow] items binding into recyclerview
 * @property eventPipelineCallback lambda responsible for propagating various fragment
 * operations between domain and presentation layers
 */
class FavoriteShowAdapter(
    private val eventPipelineCallback: (FavoriteShowsEvents) -> Unit
) : ListAdapter<Content, RecyclerView.ViewHolder>(FavShowDiffCallback()) {

    /**
     * The listeners read the item when the click happens, so a recycled holder reports the show it
     * shows now, not the one it was created for. Type 0 and any unknown type become day headers.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            1 -> FavoriteShowViewHolder(parent).apply {
                itemView.setOnClickListener {
                    // NO_POSITION appears while a row is being removed or the list is being
                    // updated, and getItem cannot accept it.
                    if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    // The cast holds because type 1 is only produced for MainContent items.
                    val currentShow = (getItem(absoluteAdapterPosition) as Content.MainContent).favoriteShow
                    eventPipelineCallback(FavoriteShowsEvents.OnFavoriteShowClick(currentShow))
                }
                itemView.findViewById<ImageButton>(R.id.popupMenu).setOnClickListener { button ->
                    if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val currentShow = (getItem(absoluteAdapterPosition) as Content.MainContent).favoriteShow
                    // The clicked view travels with the event, so the receiver has the menu button
                    // itself.
                    eventPipelineCallback(FavoriteShowsEvents.OnMenuButtonClick(currentShow, button))
                }
            }
            2 -> return FooterViewHolder(parent).apply {
                // The subscribe action does not depend on which item is bound, so no position
                // check is needed.
                itemView.findViewById<Button>(R.id.subscribeButton).setOnClickListener {
                        eventPipelineCallback(FavoriteShowsEvents.OnSubscribeButtonClick)
                    }
            }
            else -> DayHeaderViewHolder(parent)
        }
    }

    /**
     * These numbers must match the branches in onCreateViewHolder: 0 is a header, 1 is a show and
     * 2 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is Content.Header -> 0
            is Content.MainContent -> 1
            is Content.Footer -> 2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is FavoriteShowViewHolder -> {
                val favoriteShow = (getItem(position) as Content.MainContent).favoriteShow
                holder.itemView.apply {
                    findViewById<TextView>(R.id.showTitle).text = favoriteShow.title
                    // GONE rather than INVISIBLE, so an inactive reminder leaves no empty gap.
                    findViewById<ImageView>(R.id.recurrentReminderIcon).visibility = if (favoriteShow.reminder.isActive)
                        View.VISIBLE
                    else
                        View.GONE
                    // With an occurrence, the text is the time interval with the channel name on a
                    // second line. Without one, it is "No upcoming episodes" and the progress bar
                    // is hidden.
                    findViewById<TextView>(R.id.showDetails).text =
                        favoriteShow.occurrence?.let { programme ->
                            findViewById<ProgressBar>(R.id.progressBarFavShow).apply {
                                // The range is inclusive, so the bar only shows while the
                                // programme is airing. Times are passed in seconds, so a start of
                                // 3_600_000 ms becomes 3600.
                                if(System.currentTimeMillis() in programme.startTimeMillis..programme.endTimeMillis){
                                    visibility = View.VISIBLE
                                    progress = getShowProgress(programme.startTimeMillis / 1000,
                                        programme.endTimeMillis / 1000)
                                } else {
                                    visibility = View.GONE
                                }
                            }
                            // The time format comes from the stored time-system preference.
                            getTimeIntervalString(programme.startTimeMillis, programme.endTimeMillis,
                                MyPreferenceManager.retrieveTimeSystem(context)) + "\n" +
                                    programme.channelName
                        } ?: kotlin.run {
                            // The bar is hidden explicitly because a recycled holder may still
                            // show it from an earlier airing show.
                            findViewById<ProgressBar>(R.id.progressBarFavShow).visibility = View.GONE
                            "No upcoming episodes"
                        }
                    // post waits until layout, so the ImageView width used for the picture URL has
                    // been measured.
                    post {
                        // The occurrence's preview is preferred, and the show's own preview is
                        // used when there is no occurrence or it has no preview.
                        val pictureUrl = PictureUrlBuilder(favoriteShow.occurrence?.previewUrl
                            ?: favoriteShow.previewUrl).setWidth(findViewById<ImageView>(R.id.previewImage).width)
                            .build()
                        Glide.with(context).load(pictureUrl)
                            .into(findViewById(R.id.previewImage))
                    }
                }
            }
            is DayHeaderViewHolder -> {
                holder.itemView.findViewById<TextView>(R.id.headerDateTextView).apply {
                    text = (getItem(position) as Content.Header).title
                }
            }
            is FooterViewHolder -> {
                holder.itemView.findViewById<TextView>(R.id.footerInfoText).apply {
                    text = (getItem(position) as Content.Footer).title
                }
            }
        }
    }

    /**
     * Only the first payload is read. A Boolean is written into the item's reminder flag, and then
     * the default super implementation runs the full bind, which redraws the reminder icon from
     * that flag.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        payloads.takeIf { it.isNotEmpty() }?.get(0)?.let { payload ->
            if (payload is Boolean && getItem(position) is Content.MainContent && holder is FavoriteShowViewHolder) {
                (getItem(position) as Content.MainContent).favoriteShow.reminder.isActive = payload
            }
        }
        super.onBindViewHolder(holder, position, payloads)
    }
}
