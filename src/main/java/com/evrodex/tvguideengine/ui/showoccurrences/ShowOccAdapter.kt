/*
 * Shows a programme's upcoming occurrences as a mixed list of a repeats menu, day headers, episode
 * rows and a no-content row. getItemViewType maps each Content kind to a view type, and
 * onCreateViewHolder builds the matching holder and wires its listeners once. onBindViewHolder
 * then fills each holder from currentList at its position. User actions go out through
 * eventPipeline rather than changing the list here, and new lists are diffed by
 * EpisodeDiffCallback.
 */
package com.evrodex.tvguideengine.ui.showoccurrences

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.getShowProgress
import com.evrodex.tvguideengine.helper.getTimeIntervalString
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.ui.common.NoContentViewHolder

class ShowOccAdapter(
    private val eventPipeline: (ShowOccEvents) -> Unit
) : ListAdapter<Content, RecyclerView.ViewHolder>(EpisodeDiffCallback()) {

    companion object {
        const val VIEW_TYPE_UNKNOWN = 0
        const val VIEW_TYPE_EPISODE = 1
        const val VIEW_TYPE_DAY_HEADER = 2
        const val VIEW_TYPE_MENU = 3
        const val VIEW_NO_CONTENT = 4
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_EPISODE -> {
                EpisodeViewHolder(parent).apply {
                    itemView.setOnClickListener {
                        // The listener is set once per holder, so the position is read at click
                        // time. NO_POSITION means the holder currently has no adapter position,
                        // and the click is dropped.
                        if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        eventPipeline(
                            ShowOccEvents.OnEpisodeClick(
                                (currentList[absoluteAdapterPosition] as Content.MainContent).episode
                            )
                        )
                    }
                }
            }
            VIEW_TYPE_DAY_HEADER -> DayHeaderViewHolder(parent)
            VIEW_TYPE_MENU -> {
                MenuViewHolder(parent).apply {
                    // Only pressed changes are forwarded. Setting isChecked in onBindViewHolder
                    // also fires this listener, but isPressed is false then, so the bind is not
                    // echoed back as an event.
                    itemView.findViewById<Switch>(R.id.includeRepeatsSwitch)
                        .setOnCheckedChangeListener { buttonView, isChecked ->
                            if (buttonView.isPressed) eventPipeline(ShowOccEvents.OnShowRepeatsCheckChange(isChecked))
                        }
                }
            }
            else ->
                NoContentViewHolder(parent).apply {
                    // Every view type besides the three above, including VIEW_NO_CONTENT, gets the
                    // shared no-content row with its icon hidden.
                    itemView.findViewById<ImageView>(R.id.iconView).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.textView).text = "No Upcoming Episodes"
                }
        }

    }

    /**
     * Branches on the holder's class rather than the view type, and casts the item at the position
     * to the Content kind that class expects.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is EpisodeViewHolder) {

            val episode = (currentList[position] as Content.MainContent).episode

            holder.itemView.apply {

                //set text views
                val date = resources.getString(
                    R.string.show_occ_date_and_channel,
                    getTimeIntervalString(
                        episode.startTimestamp,
                        episode.endTimestamp,
                        MyPreferenceManager.retrieveTimeSystem(context)
                    ),
                    episode.channelName
                )
                // An empty episodePositionInSeries means there is no episode number, so the title
                // line is hidden and only the date and channel show.
                when (episode.episodePositionInSeries) {
                    "" -> {
                        findViewById<TextView>(R.id.showDetails).text = date
                        findViewById<TextView>(R.id.showTitle).visibility = View.GONE
                    }
                    else -> {
                        findViewById<TextView>(R.id.showTitle).visibility = View.VISIBLE
                        // For example, season "2" and position "5" give "Season 2  -  Episode  5",
                        // while an empty season gives "Episode  5".
                        findViewById<TextView>(R.id.showTitle).text = "${
                            if (episode.season.isNotEmpty()) "Season ${episode.season}  -  " else ""
                        }Episode  " + episode.episodePositionInSeries
                        findViewById<TextView>(R.id.showDetails).apply {
                            visibility = View.VISIBLE
                            text = date
                        }
                    }
                }

                //handle repeats
                findViewById<TextView>(R.id.repeatBadge).visibility =
                    if (episode.isRepeat) View.VISIBLE else View.GONE

                //live progress background
                val background = findViewById<ProgressBar>(R.id.backgroundProgress)

                // These are milliseconds, compared with currentTimeMillis. Both ends are
                // inclusive, so a show counts as live at exactly its start or its end.
                val startTimeStamp: Long = episode.startTimestamp
                val endTimeStamp: Long = episode.endTimestamp
                val timeNowMillis: Long = System.currentTimeMillis()

                val isLiveNow = (startTimeStamp <= timeNowMillis && timeNowMillis <= endTimeStamp)

                // While live, the details use primary text and the background bar shows progress.
                // getShowProgress is given seconds, hence the division by 1000.
                if (isLiveNow) {

                    findViewById<TextView>(R.id.showDetails).setTextColor(
                        ContextCompat.getColor(
                            findViewById<TextView>(R.id.showDetails).context,
                            R.color.colorTextPrimary
                        )
                    )

                    //background
                    findViewById<ProgressBar>(R.id.backgroundProgress).progress =
                        getShowProgress(
                            episode.startTimestamp / 1000,
                            episode.endTimestamp / 1000
                        )

                } else {
                    // When not live, entries without an episode number keep primary text and
                    // numbered episodes use secondary text. The colour is set in both branches so
                    // a recycled row never keeps its previous colour.
                    findViewById<TextView>(R.id.showDetails).setTextColor(
                        ContextCompat.getColor(
                            findViewById<TextView>(R.id.showDetails).context,
                            when (episode.episodePositionInSeries) {
                                "" -> R.color.colorTextPrimary
                                else -> R.color.colorTextSecondary
                            }
                        )
                    )
                }

                //no background when not live
                background.visibility = if (isLiveNow) View.VISIBLE else View.GONE

            }

        } else if (holder is DayHeaderViewHolder) {
            holder.itemView.apply {
                val title = (currentList[position] as Content.Header).title
                findViewById<TextView>(R.id.dayHeaderText).text = title
                // Only a header titled exactly "Live Now" gets the accent colour; every other
                // header uses primary text.
                findViewById<TextView>(R.id.dayHeaderText).setTextColor(
                    ContextCompat.getColor(
                        context,
                        when (title) {
                            "Live Now" -> R.color.colorAccent
                            else -> R.color.colorTextPrimary
                        }
                    )
                )
            }
        } else if (holder is MenuViewHolder) {
            holder.itemView.findViewById<Switch>(R.id.includeRepeatsSwitch).apply {
                // Re-synced on every bind so the switch matches the submitted Menus item after the
                // list changes.
                isChecked = (currentList[position] as Content.Menus).includeRepeats
            }
        }
    }

    /**
     * The when is used as an expression without else, so it must cover every Content kind.
     * NoContent is a single object, so it is matched by equality rather than with is.
     */
    override fun getItemViewType(position: Int): Int {
        return when (currentList[position]) {
            is Content.MainContent -> VIEW_TYPE_EPISODE
            is Content.Header -> VIEW_TYPE_DAY_HEADER
            Content.NoContent -> VIEW_NO_CONTENT
            is Content.Menus -> VIEW_TYPE_MENU
        }
    }

}
