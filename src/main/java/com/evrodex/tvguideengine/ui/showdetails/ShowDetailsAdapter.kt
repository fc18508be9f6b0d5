/*
 * Builds the scrolling content of a show's detail screen. It shows a details card for one show,
 * horizontal rows of later shows on the channel, and native ad cards from two ad sources. Callers
 * replace the whole list through submitList; getItemViewType maps each Content entry to a view
 * type, onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it. Each
 * later-shows row holds an inner RecyclerView whose items are drawn by the lambda given in
 * onCreateViewHolder, and all such rows can share one RecycledViewPool. Popup menus on the card
 * and on each later show cast the view's context to Activity, or to AppCompatActivity for
 * favorites, so the adapter must be hosted in such an activity.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.blogc.android.views.ExpandableTextView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.lasfexia.badgenumber.BadgeView
import com.evrodex.common.logEvent
import com.evrodex.common.addToFavoritesWithLimit
import com.evrodex.common.removeFromFavorites
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.ads.NativeAdWrapper
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.domain.domainmodel.getResolvedDuration
import com.evrodex.tvguideengine.domain.domainmodel.getResolvedGenre
import com.evrodex.tvguideengine.domain.domainmodel.getResolvedSeason
import com.evrodex.tvguideengine.domain.domainmodel.getShowProgress
import com.evrodex.tvguideengine.domain.domainmodel.getTimeIntervalString
import com.evrodex.tvguideengine.domain.domainmodel.isLive
import com.evrodex.tvguideengine.helper.DateHelper
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.createShowDetailsLink
import com.evrodex.tvguideengine.helper.decodeUTF8
import com.evrodex.tvguideengine.helper.getTimeIntervalString
import com.evrodex.tvguideengine.helper.insertEvent
import com.evrodex.tvguideengine.helper.isTextEllipsized
import com.evrodex.tvguideengine.notification.NotificationHelper
import com.evrodex.tvguideengine.ui.common.NativeAdView
import com.evrodex.tvguideengine.ui.common.OrientationAwareRecyclerView
import com.evrodex.tvguideengine.ui.common.StartSnapHelper
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.dialog.showPopupMenu
import com.twiceperfect.admob.native_.AdMobNativeAdView
import java.util.Date

/**
 * itemList is the caller's list, and submitList changes it in place. The constructor channel is
 * used by the later-show rows and their menu, while the details card reads the channel stored in
 * its own Content entry. subViewModel supplies the premium flag for the favorites limit, and
 * uiViewModel.isLoading is set while a share link is being built.
 */
class ShowDetailsAdapter(
        private val itemList: MutableList<Content>,
        private val channel: Channel,
        val subViewModel: SubscriptionStatusViewModel,
        private val viewPool: RecyclerView.RecycledViewPool,
        val uiViewModel: UiViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These view type ids are shared by getItemViewType and onCreateViewHolder. VIEW_TYPE_UNKNOWN
     * has the same value as VIEW_TYPE_SHOW_DETAILS, so a type of 0 always yields a
     * DetailsViewHolder.
     */
    companion object {
        const val VIEW_TYPE_UNKNOWN = 0x00
        const val VIEW_TYPE_SHOW_DETAILS = 0x00
        const val VIEW_TYPE_LATER_ON_CHANNEL = 0x01
        const val VIEW_TYPE_AD_FAN = 0x03
        const val VIEW_TYPE_AD_ADMOB = 0x04
    }

    /**
     * The hierarchy is sealed, so the when in getItemViewType stays exhaustive. A new entry also
     * needs a view type constant, a holder branch in onCreateViewHolder and a branch in
     * onBindViewHolder.
     */
    sealed class Content {
        class ShowDetails(val show: Show, val channel: Channel) : Content()
        class LaterOnChannel(val sectionName: String, val data: List<Show>) : Content()
        class NativeAdFan(val nativeAd: NativeAdWrapper) : Content()
        class NativeAdAdmob(val nativeAd: NativeAd) : Content()
    }

    /**
     * The list is replaced wholesale and then fully invalidated, so every visible holder rebinds.
     * The list is not diffed and no item animations run. Because itemList is shared with the
     * caller, the caller's list changes too.
     */
    fun submitList(newList: List<Content>) {
        with(itemList) {
            clear()
            addAll(newList)
        }

        notifyDataSetChanged()
    }

    /**
     * Every Content subclass maps to exactly one constant, and the Fan and AdMob ad cards get
     * separate types so their holders are never recycled into each other.
     */
    override fun getItemViewType(position: Int): Int {
        return itemList[position].let {
            when (it) {
                is Content.ShowDetails -> VIEW_TYPE_SHOW_DETAILS
                is Content.LaterOnChannel -> VIEW_TYPE_LATER_ON_CHANNEL
                is Content.NativeAdFan -> VIEW_TYPE_AD_FAN
                is Content.NativeAdAdmob -> VIEW_TYPE_AD_ADMOB
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only the four types from getItemViewType reach this point; any other value throws
        // IllegalStateException.
        return when (viewType) {
            VIEW_TYPE_SHOW_DETAILS -> DetailsViewHolder(parent)
            // The title is null here; onBindViewHolder writes the section header later. The shared
            // viewPool lets inner UpcomingShowsViewHolder views move between rows. The lambda runs
            // once per inner item, with vh being the inner holder and item the Show.
            VIEW_TYPE_LATER_ON_CHANNEL -> HorizontalListViewHolder<UpcomingShowsViewHolder, Show>(parent, viewPool, null, ::UpcomingShowsViewHolder) { vh, item ->
                vh.itemView.apply {
                    // This clips the preview image to its view's outline before Glide loads into
                    // it.
                    findViewById<ImageView>(R.id.previewImage).clipToOutline = true
                    Glide.with(this).load(item.image).into(findViewById<ImageView>(R.id.previewImage))
                    findViewById<TextView>(R.id.titleTextView).text = item.title
                    // Show timestamps are in seconds and the helper takes milliseconds, so 90 s
                    // becomes 90000 ms. The 12/24-hour choice comes from preferences on each bind.
                    findViewById<TextView>(R.id.timeSpotTextView).text = getTimeIntervalString(item.startTimeStamp * 1000, item.endTimeStamp * 1000, MyPreferenceManager.retrieveTimeSystem(context))
                    findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
                        // The adapter's channel name is sent with the tapped show's id, under the
                        // keys the details destination reads.
                        val bundle = bundleOf("channel_name" to channel.name, "show_id" to item.showId)

                        // The context must be an Activity that hosts nav_host_fragment; any other
                        // context fails the cast with ClassCastException.
                        Navigation.findNavController(context as Activity, R.id.nav_host_fragment)
                                .navigate(R.id.action_go_to_details, bundle)
                    }
                    // The menu receives the tapped show so its actions apply to that item, not to
                    // the details card's show.
                    findViewById<ImageButton>(R.id.menuPopup).setOnClickListener {
                        handlePopupMenu(it, item)
                    }
                }
            }
            VIEW_TYPE_AD_FAN -> NativeAdViewHolder(parent)
            VIEW_TYPE_AD_ADMOB -> NativeAdmobViewHolder(parent)
            else -> throw IllegalStateException("Unknown type")
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * The branch is chosen from the content at this position. It relies on getItemViewType and
     * onCreateViewHolder pairing each Content type with its holder, since the LaterOnChannel
     * branch casts the holder without checking.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val content = itemList[position]

        if (content is Content.ShowDetails) {
            holder.itemView.apply {
                // The card and its menu button are shown on every bind, so a recycled holder never
                // keeps them hidden.
                findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE

                findViewById<TextView>(R.id.show_name_view).text = content.show.title.decodeUTF8()
                findViewById<ImageButton>(R.id.popupMenu).visibility = View.VISIBLE

                // An empty description collapses the text view; the posted block below then shows
                // the spacer instead of the button.
                findViewById<ExpandableTextView>(R.id.show_description).visibility = if (content.show.description.isNotEmpty()) View.VISIBLE else View.GONE

                // Ellipsis can only be measured once the text view is laid out, so the check is
                // posted to run later. The "show more" button is visible only for a non-empty
                // description that is ellipsized. The spacer is shown exactly when the button is
                // hidden, so only one of the two ever takes space.
                findViewById<ExpandableTextView>(R.id.show_description).post {
                    findViewById<Button>(R.id.showMoreButton).visibility = if (content.show.description.isNotEmpty()) {
                        if (findViewById<ExpandableTextView>(R.id.show_description).isTextEllipsized()) {
                            findViewById<View>(R.id.subDescriptionSpacingHolder).visibility = View.GONE
                            View.VISIBLE
                        } else {
                            findViewById<View>(R.id.subDescriptionSpacingHolder).visibility = View.VISIBLE
                            View.GONE
                        }
                    } else {
                        findViewById<View>(R.id.subDescriptionSpacingHolder).visibility = View.VISIBLE
                        View.GONE
                    }
                }

                // Tapping the text itself acts like pressing the button, so both toggle the same
                // expand state.
                findViewById<ExpandableTextView>(R.id.show_description).setOnClickListener {
                    findViewById<Button>(R.id.showMoreButton).callOnClick()
                }
                findViewById<Button>(R.id.showMoreButton).setOnClickListener {
                    findViewById<ExpandableTextView>(R.id.show_description).toggle()
                }
                // The button label follows the expand state: "Show less" while expanded and "Show
                // more" once collapsed.
                findViewById<ExpandableTextView>(R.id.show_description).addOnExpandListener(object : ExpandableTextView.OnExpandListener {
                    override fun onExpand(view: ExpandableTextView) {
                        findViewById<Button>(R.id.showMoreButton).text = "Show less"
                    }

                    override fun onCollapse(view: ExpandableTextView) {
                        findViewById<Button>(R.id.showMoreButton).text = "Show more"
                    }
                })

                // The rating widget shows only when imdbRating is non-empty, so the !! below
                // cannot hit a null additionalInfo.
                findViewById<View>(R.id.imdbRatingWidget).let { imdbView ->
                    if (content.show.additionalInfo?.imdbRating.isNullOrEmpty()) {
                        imdbView.visibility = View.GONE
                    } else {
                        val spannable = SpannableString("${content.show.additionalInfo!!.imdbRating} /10")
                        // Characters from index 3 to the end are shrunk to half size and tinted.
                        // For "7.5 /10", " /10" is styled and "7.5" stays full size.
                        spannable.setSpan(RelativeSizeSpan(0.5f), 3, spannable.length, 0)
                        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(imdbView.context, R.color.colorTextSecondary)), 3, spannable.length, 0)

                        imdbView.findViewById<TextView>(R.id.imdbRatingValue).text = spannable
                        // The votes line is written only when a vote count exists.
                        if (!content.show.additionalInfo?.imdbVotes.isNullOrEmpty()) {
                            imdbView.findViewById<TextView>(R.id.imdbRatingCount).text = "${content.show.additionalInfo!!.imdbVotes} votes"
                        }

                        imdbView.visibility = View.VISIBLE
                    }
                }

                // Non-series shows hide this row. For season "2" and a position of "5/10", the row
                // reads "Season 2  -  Episode 5". With no season, the row reads "Episode 5".
                findViewById<View>(R.id.episode).let { episodeView ->
                    if (content.show.isSeries) {
                        episodeView.findViewById<TextView>(R.id.propertyName).text = "Episode"
                        val season = if (!content.show.getResolvedSeason().isNullOrEmpty()) "Season ${content.show.getResolvedSeason()}" + "  -  " else ""
                        // The regex drops a slash, the digits after it and at most one more
                        // character. For example, "3/9" and "3/10 " become "3". A null position
                        // throws here for any show marked as a series.
                        val episode = content.show.episodePositionInSeries!!.replace("/\\d+.?".toRegex(), "")
                        episodeView.findViewById<TextView>(R.id.value).text = "${season}Episode $episode"
                        episodeView.visibility = View.VISIBLE
                    } else {
                        episodeView.visibility = View.GONE
                    }
                }

                // The episode title row needs both a series flag and a non-empty additional title.
                findViewById<View>(R.id.episodeTitle).let { titleView ->
                    if (content.show.isSeries && !content.show.additionalInfo?.title.isNullOrEmpty()) {
                        titleView.findViewById<TextView>(R.id.propertyName).text = "Title"
                        titleView.findViewById<TextView>(R.id.value).text = content.show.additionalInfo!!.title
                        titleView.visibility = View.VISIBLE
                    } else {
                        titleView.visibility = View.GONE
                    }
                }

                // Genre is hidden only when getResolvedGenre returns null; an empty string still
                // shows the row.
                findViewById<View>(R.id.genre).let { genreView ->
                    if (content.show.getResolvedGenre() != null) {
                        genreView.findViewById<TextView>(R.id.propertyName).text = "Genre"
                        genreView.findViewById<TextView>(R.id.value).text = content.show.getResolvedGenre()
                        genreView.visibility = View.VISIBLE
                    } else {
                        genreView.visibility = View.GONE
                    }
                }

                // Duration is always written and its visibility is never changed here, so it keeps
                // the layout's visibility.
                findViewById<View>(R.id.runtime).let { runtimeView ->
                    runtimeView.findViewById<TextView>(R.id.propertyName).text = "Duration"
                    runtimeView.findViewById<TextView>(R.id.value).text = content.show.getResolvedDuration()
                }

                // The rated, released, director and cast rows follow one pattern: each is hidden
                // when its field is null or empty, and otherwise labelled and shown.
                findViewById<View>(R.id.rated).let { ratedView ->
                    if (content.show.additionalInfo?.rated.isNullOrEmpty()) {
                        ratedView.visibility = View.GONE
                    } else {
                        ratedView.findViewById<TextView>(R.id.propertyName).text = "Rated"
                        ratedView.findViewById<TextView>(R.id.value).text = content.show.additionalInfo!!.rated
                        ratedView.visibility = View.VISIBLE
                    }
                }

                findViewById<View>(R.id.released).let { releasedView ->
                    if (content.show.additionalInfo?.released.isNullOrEmpty()) {
                        releasedView.visibility = View.GONE
                    } else {
                        releasedView.findViewById<TextView>(R.id.propertyName).text = "Released"
                        releasedView.findViewById<TextView>(R.id.value).text = content.show.additionalInfo!!.released
                        releasedView.visibility = View.VISIBLE
                    }
                }

                findViewById<View>(R.id.director).let { directorView ->
                    if (content.show.additionalInfo?.director.isNullOrEmpty()) {
                        directorView.visibility = View.GONE
                    } else {
                        directorView.findViewById<TextView>(R.id.propertyName).text = "Director"
                        directorView.findViewById<TextView>(R.id.value).text = content.show.additionalInfo!!.director
                        directorView.visibility = View.VISIBLE
                    }
                }

                findViewById<View>(R.id.cast).let { castView ->
                    if (content.show.additionalInfo?.actors.isNullOrEmpty()) {
                        castView.visibility = View.GONE
                    } else {
                        castView.findViewById<TextView>(R.id.propertyName).text = "Cast"
                        castView.findViewById<TextView>(R.id.value).text = content.show.additionalInfo!!.actors
                        castView.visibility = View.VISIBLE
                    }
                }

                // The card's menu covers overview, share, calendar, the IMDb title page and the
                // IMDb series page. The two IMDb items are hidden when their ids are empty. The
                // lambda returns true for a handled item and false otherwise.
                findViewById<ImageButton>(R.id.popupMenu).setOnClickListener { view ->
                    showPopupMenu(view.context, view, R.menu.show_details_popup, { menuItem ->
                        when (menuItem.itemId) {
                            // This uses generated navigation directions to pass the programme id,
                            // image and title to the overview screen.
                            R.id.popup_show_overview -> {
                                Navigation.findNavController(view.context as Activity, R.id.nav_host_fragment).navigate(
                                        ShowDetailsFragmentDirections.showDetailstoShowOcc(
                                                content.show.programmeId,
                                                content.show.image,
                                                content.show.title
                                        )
                                )
                            }
                            // The share event is logged before the link is built.
                            R.id.popup_show_share -> {
                                FirebaseAnalytics.getInstance(context).logEvent(
                                        "share_show",
                                        "show_name" to content.show.title
                                )

                                // The loading flag is set before the link is built and cleared
                                // only inside the callback, so the flag stays true until the
                                // callback runs.
                                uiViewModel.isLoading.value = true

                                // The link is built through a callback; when it arrives, a
                                // plain-text send chooser opens with the link as its text.
                                createShowDetailsLink(context, content.show) { link ->
                                    uiViewModel.isLoading.value = false
                                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, link.toString())
                                    }, null))
                                }
                            }
                            // Seconds are converted to milliseconds for the calendar insert, and
                            // paId is passed along with the show's title, description and channel
                            // name.
                            R.id.popup_show_add_event -> {
                                (this@apply.context as Activity).insertEvent(
                                    content.show.paId,
                                    content.show.startTimeStamp * 1000,
                                    content.show.endTimeStamp * 1000,
                                    content.show.title,
                                    content.show.description,
                                    content.channel.name
                                )
                            }
                            // The imdb: scheme opens an installed IMDb app. If no app handles it,
                            // startActivity throws ActivityNotFoundException and the web page is
                            // opened instead.
                            R.id.popup_show_imdb_page -> {
                                try {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("imdb:///title/${content.show.additionalInfo?.imdbID}")))
                                } catch (ignored: Exception) {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.imdb.com/title/${content.show.additionalInfo?.imdbID}/")))
                                }
                            }
                            // Same app-then-web fallback, using the series id rather than the
                            // title id.
                            R.id.popup_show_imdb_series_page -> {
                                try {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("imdb:///title/${content.show.additionalInfo?.seriesID}")))
                                } catch (ignored: Exception) {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.imdb.com/title/${content.show.additionalInfo?.seriesID}/")))
                                }
                            }
                            else -> return@showPopupMenu false
                        }
                        // Returning true marks any matched item as handled.
                        return@showPopupMenu true
                    }, menuOps = { menu ->
                        menu.findItem(R.id.popup_show_imdb_page)?.isVisible = !content.show.additionalInfo?.imdbID.isNullOrEmpty()
                        menu.findItem(R.id.popup_show_imdb_series_page)?.isVisible = !content.show.additionalInfo?.seriesID.isNullOrEmpty()
                    })
                }

                // The text is assigned after the ellipsis check was posted, so the check measures
                // this new description.
                findViewById<ExpandableTextView>(R.id.show_description).text = content.show.description.decodeUTF8()
                // The repeat badge is shown only when the show is marked as a repeat.
                findViewById<TextView>(R.id.repeatBadge).visibility = if (content.show.isRepeat) View.VISIBLE else View.GONE

                // The provider is read from preferences on each bind, so changing it affects cards
                // bound afterwards.
                val provider = MyPreferenceManager.getProvider(context)
                var channelNumber: String? = null

                // the last package of the selected provider gives the channel number
                content.channel.packages?.forEach {
                    if (it.provider == provider) channelNumber = it.channelPosition
                }

                // With a channel number of "101", the badge reads "101" and the text reads "  •  "
                // followed by the channel name. Without a number, the badge is hidden and only the
                // name is shown.
                findViewById<TextView>(R.id.channelNameAndNumber).text = if (channelNumber == null) {
                    findViewById<BadgeView>(R.id.channelNumberView).visibility = View.GONE
                    content.channel.name
                } else {
                    findViewById<BadgeView>(R.id.channelNumberView).apply {
                        visibility = View.VISIBLE
                        fillColor = ContextCompat.getColor(context, R.color.colorBadgeFill)
                        strokeColor = ContextCompat.getColor(context, R.color.colorBadgeStroke)
                        // The stroke is 1 dp converted to pixels: at density 3 it is 3 px wide.
                        strokeWidth = 1.0f * resources.displayMetrics.density
                        textColor = ContextCompat.getColor(context, R.color.colorBadgeText)
                    }
                    findViewById<BadgeView>(R.id.channelNumberView).text = channelNumber.toString()
                    "  •  ${content.channel.name}"
                }

                // A live show titled exactly "Close" is treated as off air. The progress bar and
                // times are hidden, and the text gives the time the channel returns, which is the
                // end time of that "Close" slot.
                if (content.show.isLive()) {
                    if (content.show.title == "Close") {
                        findViewById<ProgressBar>(R.id.show_progress_bar).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.show_end_time).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.show_interval).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.showNotLiveText).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.showNotLiveText).text = "Channel off air${resources.getString(R.string.high_profile_dot)}" +
                                "returns at ${with(content) { show.endTime(MyPreferenceManager.retrieveTimeSystem(context)) }}"
                    } else {
                        // For a live show, the progress bar gets getShowProgress and the start and
                        // end times are shown in the preferred time system.
                        findViewById<ProgressBar>(R.id.show_progress_bar).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.show_progress_bar).progress = getShowProgress(content.show)

                        with(content.show) {
                            findViewById<TextView>(R.id.show_interval).text = startTime(MyPreferenceManager.retrieveTimeSystem(context))
                            findViewById<TextView>(R.id.show_end_time).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.show_end_time).text = endTime(MyPreferenceManager.retrieveTimeSystem(context))
                        }

                        // INVISIBLE rather than GONE keeps the not-live text's space, so switching
                        // between states does not shift the layout.
                        findViewById<TextView>(R.id.showNotLiveText).visibility = View.INVISIBLE
                    }
                } else {
                    // For a show that is not live, the day label of its start time is followed by
                    // the dot separator and the time interval.
                    findViewById<ProgressBar>(R.id.show_progress_bar).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.show_end_time).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.show_interval).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.showNotLiveText).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.showNotLiveText).text = "${
                        DateHelper.run { Date(content.show.startTimeStamp * 1000).relativeDayName() }
                    }${resources.getString(R.string.high_profile_dot)}${getTimeIntervalString(content.show, MyPreferenceManager.retrieveTimeSystem(context))}"
                }

                // The watch-now button is hidden on every bind.
                findViewById<View>(R.id.watchNowButton).visibility = View.GONE

                // The channel logo, not a show image, is loaded into the preview view.
                Glide.with(this).load(content.channel.logo).into(findViewById<ImageView>(R.id.showPreview))
            }

        } else if (content is Content.NativeAdFan) {
            // Each bind fills the same NativeAdView with the wrapped ad for this position.
            holder.itemView.findViewById<NativeAdView>(R.id.nativeAdView).populateAd(content.nativeAd)

        } else if (content is Content.NativeAdAdmob) {
            // The AdMob view gets the ad here; its styling was applied once, when the holder was
            // created.
            holder.itemView.findViewById<AdMobNativeAdView>(R.id.admobAdView).setAd(content.nativeAd)

        } else if (content is Content.LaterOnChannel) {
            // The cast holds because getItemViewType sends LaterOnChannel only to
            // HorizontalListViewHolder. The inner list is replaced, and the header is set here
            // because the holder was created without a title.
            with(holder as HorizontalListViewHolder<*, Show>) {
                adapter.submitList(content.data)
                holder.itemView.findViewById<TextView>(R.id.header).text = content.sectionName
            }
        }
    }

    /**
     * The holder keeps no view fields; onBindViewHolder looks up each child by id on every bind.
     */
    class DetailsViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_show_details, parent, false)
    )

    class ScheduleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_schedule, parent, false)
    )

    /**
     * V is the inner item holder type and Item the element type. The outer holder owns a
     * horizontal RecyclerView whose adapter creates V holders with createHolder and binds them
     * with onBind.
     */
    class HorizontalListViewHolder<V : RecyclerView.ViewHolder, Item>(
            parent: ViewGroup,
            private val viewPool: RecyclerView.RecycledViewPool? = null,
            val title: String? = null,
            val createHolder: (ViewGroup) -> V,
            val onBind: (V, Item) -> Unit
    ) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_later, parent, false)
    ) {
        /**
         * Setup runs once per holder, and later binds only replace the inner data through
         * adapter.submitList.
         */
        init {
            itemView.findViewById<TextView>(R.id.header).text = title ?: ""
            // The snap helper aligns the first visible inner item to the row's start after a
            // fling.
            StartSnapHelper().attachToRecyclerView(itemView.findViewById<OrientationAwareRecyclerView>(R.id.recyclerView))

            with(itemView.findViewById<OrientationAwareRecyclerView>(R.id.recyclerView)) {
                // When a pool is given, every row created with it shares recycled inner views
                // instead of each row inflating its own.
                viewPool?.let { setRecycledViewPool(it) }
                // Nested scrolling is turned off so the horizontal list does not feed scrolls into
                // the outer vertical list.
                setNestedScrollingEnabled(false)
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                adapter = HorizontalListAdapter(createHolder, onBind)
            }
        }

        /**
         * The unchecked cast holds because init always installs a HorizontalListAdapter built with
         * this holder's createHolder and onBind.
         */
        val adapter get() = with(itemView.findViewById<OrientationAwareRecyclerView>(R.id.recyclerView).adapter) {
            @Suppress("UNCHECKED_CAST")
            this as HorizontalListAdapter<V, Item>
        }
    }

    /**
     * The holder inflates the layout that the later-shows lambda fills.
     */
    class UpcomingShowsViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_upcoming_shows, parent, false)
    )

    class NativeAdViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_native_ad, parent, false)
    )

    class NativeAdmobViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.viewholder_native_admob, parent, false)
    ) {
        /**
         * Styling is read from the remote ad config once, at creation. Without a contrasted
         * background, the card gets an extra 8 dp of top padding (20 px at density 2.5) and the
         * global container colour. With one, it uses the content container colours.
         */
        init {
            itemView.findViewById<AdMobNativeAdView>(R.id.admobAdView).apply {
                if (!RemoteConfigRepository.adConfig.native.contrastedBackground) {
                    setContentPadding(paddingLeft, paddingTop + (resources.displayMetrics.density * 8).toInt(), paddingRight, paddingBottom)
                }
                setCardBackgroundColor(if (RemoteConfigRepository.adConfig.native.contrastedBackground) ContextCompat.getColor(context, R.color.colorContentContainer) else ContextCompat.getColor(context, R.color.colorGlobalContainer))
                // The icon gets a corner radius of 4 dp and an elevation of 2 dp, both scaled by
                // screen density.
                setIconCornerRadius(resources.displayMetrics.density * 4)
                setIconBackgroundColor(if (RemoteConfigRepository.adConfig.native.contrastedBackground) ContextCompat.getColor(context, R.color.categoryShowContainer) else ContextCompat.getColor(context, R.color.colorContentContainer))
                setIconElevation(resources.displayMetrics.density * 2)
                setClipMediaToContentArea(true)
                setCallToActionBackgroundColor(ContextCompat.getColor(context, R.color.colorContentContainerLight))
                setCallToActionTextColor(Color.WHITE)
                // The ad body text is turned off in the layout composition.
                layoutComposition.setEnableBody(false)
            }
        }
    }

    /**
     * This menu belongs to each later-show item. Overview and add-to-favorites are hidden when
     * programmeId is null, so the !! in the add branch can only run for a show that has a
     * programmeId.
     */
    private fun handlePopupMenu(view: View, show: Show) {
        showPopupMenu(view.context, view, R.menu.menus_compact_show_popup, { menuItem ->
            when (menuItem.itemId) {
                R.id.action_set_reminder -> {
                        // Setting a reminder is handed to ShowReminders with the clicked view, the
                        // show and the adapter's channel.
                        ShowReminders.reminderLogic(view.context, view, show, channel)
                }
                R.id.action_remove_reminder -> {
                    // The reminder is cancelled by the show's paId, and a toast confirms it.
                    NotificationHelper.cancelIntent(
                        show.paId,
                        context = view.context
                    )
                    Toast.makeText(view.context, "Reminder cancelled", Toast.LENGTH_LONG).show()
                }
                // The event is added with times in milliseconds and the adapter's channel name.
                R.id.action_add_event -> {
                        (view.context as Activity)
                            .insertEvent(
                                show.paId,
                                show.startTimeStamp * 1000,
                                show.endTimeStamp * 1000,
                                show.title,
                                show.description,
                                channel.name
                            )
                }
                R.id.action_add_to_favorites -> {
                    // The favorites limit is read inside the block given to ensureSynchronized,
                    // not before it.
                    RemoteConfigRepository.ensureSynchronized {
                        val favoriteLimitCount = RemoteConfigRepository.generalConfig.favoriteLimitCount
                        // The limit, the premium flag and a new row stamped with the current time
                        // in milliseconds are passed on. The activity's lifecycleScope runs the
                        // database work, and the result goes to FavoriteResultCallback with the
                        // clicked view and this adapter.
                        addToFavoritesWithLimit(
                            favoriteLimitCount,
                            subViewModel.isSubscribedToPremium,
                            FavoriteShowDB(
                                show.programmeId!!,
                                show.title,
                                show.image,
                                System.currentTimeMillis()
                            ),
                            (view.context as AppCompatActivity).lifecycleScope,
                            AppDatabase.getDatabase(view.context).favoriteShow(),
                            FavoriteResultCallback(view, this@ShowDetailsAdapter)
                        )
                    }
                }

                R.id.action_remove_from_favorites -> {
                    // The show is removed by its programmeId in the activity's lifecycleScope, and
                    // a short toast confirms the removal.
                    removeFromFavorites(
                            show.programmeId!!,
                            (view.context as AppCompatActivity).lifecycleScope,
                            AppDatabase.getDatabase(view.context).favoriteShow(),
                            {
                                Toast.makeText(view.context, "Removed from favorites", Toast.LENGTH_SHORT).show()
                            }
                    )
                }
                // This opens the same details destination as tapping the row, with the adapter's
                // channel name and the show id.
                R.id.action_expand_show -> {
                        val bundle = bundleOf("channel_name" to channel.name, "show_id" to show.showId)

                        Navigation.findNavController(view.context as Activity, R.id.nav_host_fragment)
                                .navigate(R.id.action_go_to_details, bundle)
                }
                // This goes to the overview screen with the same arguments as the card menu's
                // overview item, taken from the tapped show.
                R.id.action_show_overview -> {
                        Navigation.findNavController(view.context as Activity, R.id.nav_host_fragment)
                                .navigate(
                                        ShowDetailsFragmentDirections.showDetailstoShowOcc(
                                                show.programmeId,
                                                show.image,
                                                show.title
                                        )
                                )
                }
                else -> return@showPopupMenu false
            }
            // Returning true marks any matched action as handled.
            return@showPopupMenu true
        }, R.style.PopupMenuLight, menuOps = { menu ->
            menu.findItem(R.id.action_show_overview)?.isVisible = show.programmeId != null
            menu.findItem(R.id.action_add_to_favorites)?.isVisible = show.programmeId != null
        })


    }
}
