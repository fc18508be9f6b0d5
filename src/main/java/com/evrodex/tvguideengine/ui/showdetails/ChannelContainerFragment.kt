/*
 * Shows the details of one show on a channel: the show card, its popup menu, a line of facts about
 * it, the channel number badge, live progress or the next airing time, and a pager with three days
 * of the channel's schedule. onCreate reads the argument keys, and checkForData picks one of four
 * ways to find the channel and its show: the shared UiViewModel, this fragment's DetailsViewModel,
 * or a serialized channel in the arguments. Each way stores the result in channel and liveShow
 * before it calls populateViews and pushes an expanded action bar state to the activity-scoped
 * UiViewModel. onDestroy makes sure remote config is synchronized before it asks the activity for
 * an interstitial ad.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lasfexia.badgenumber.BadgeView
import com.evrodex.common.INTER_AD_ACTION_COST_HIGH
import com.evrodex.common.logNoParamsEvent
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.domain.domainmodel.getResolvedGenre
import com.evrodex.tvguideengine.domain.domainmodel.getShowProgress
import com.evrodex.tvguideengine.domain.domainmodel.getTimeIntervalString
import com.evrodex.tvguideengine.helper.DateHelper
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.decodeUTF8
import com.evrodex.tvguideengine.helper.getSEASON
import com.evrodex.tvguideengine.helper.insertEvent
import com.evrodex.tvguideengine.ui.common.MyPagerAdapter
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.dialog.ShowDetailsDialog
import com.evrodex.tvguideengine.ui.dialog.showPopupMenu
import org.apache.commons.lang3.time.DurationFormatUtils
import java.util.Date

class ChannelContainerFragment : Fragment() {
    //models and related vars
    private var channel: Channel? = null
    /**
     * The show being displayed. It is always the first show of the channel's list, unless a showId
     * argument loads a specific show; null until one of the checkForData paths resolves it.
     */
    private var liveShow: Show? = null
    /**
     * Argument values read in onCreate; which of them are non-null decides which checkForData
     * branch runs.
     */
    private var showId: String? = null
    private var channelId: String? = null
    private var channelName: String? = null
    /**
     * Shared with the activity, so the action bar state posted here reaches the host's toolbar.
     */
    private val uiModel: UiViewModel by activityViewModels()
    /**
     * Scoped to this fragment, so its LiveData is discarded along with the fragment.
     */
    private val dataModel: DetailsViewModel by viewModels()
    private val subViewModel: SubscriptionStatusViewModel by activityViewModels()

    /**
     * Compares epoch seconds, and both bounds are inclusive: with start 1000, end 2800 and now
     * 2000, the show is live, and it is still live at exactly 2800. Returns false while liveShow
     * is unset.
     */
    private fun isLive(): Boolean {
        var isLive = false
        if (null != liveShow) {
            val startTimeStamp = liveShow!!.startTimeStamp
            val endTimeStamp = liveShow!!.endTimeStamp
            // Converts milliseconds to seconds to match the show's timestamps.
            val currentTimeStamp = System.currentTimeMillis() / 1000
            isLive = startTimeStamp <= currentTimeStamp && currentTimeStamp <= endTimeStamp
        }
        return isLive
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        firebaseAnalytics.logNoParamsEvent("open_show_details")

        // channel_id, channel_name and show_id are all optional; a missing one stays null.
        showId = arguments?.getString("show_id", null)
        channelId = arguments?.getString("channel_id")
        channelName = arguments?.getString("channel_name")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_channel_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Data may be filled in only later, by observers tied to viewLifecycleOwner, so this must
        // run after the view exists.
        checkForData()

        // Only the branch that reads a serialized channel sets both fields synchronously, so this
        // call draws that branch's result; the other branches draw from their own observers.
        if (liveShow != null && channel != null) populateViews(liveShow!!, channel!!)
    }

    private fun checkForData() {
        // The branches are checked in order: channelId first, then channelName together with
        // showId, then no showId; the last branch handles a showId with no channelName.
        if (channelId != null) {
            // Shows a collapsed, untitled action bar while the lookup is pending.
            updateActionBar(null, null, false, false)
            val channelLiveShow = uiModel.channelLiveShow(channelId!!)
            // Null emissions are skipped, and the first non-null channel removes the observer, so
            // the views are drawn only once.
            channelLiveShow.observe(viewLifecycleOwner, Observer { channel ->
                if (channel == null) return@Observer

                channelLiveShow.removeObservers(viewLifecycleOwner)
                // A nameless channel or one with no shows counts as missing data and closes the
                // activity.
                if (channel.name == "" || channel.shows.isEmpty()) {
                    handleMissingIntentData()
                } else {
                    this@ChannelContainerFragment.channel = channel
                    liveShow = channel.shows[0]
                    populateViews(liveShow!!, this@ChannelContainerFragment.channel!!)
                    updateActionBar(liveShow, this@ChannelContainerFragment.channel, true, true)
                }
            })
        } else if (channelName != null && showId != null) {
            // Stays subscribed, so each new emission redraws the views and the action bar.
            dataModel.channelLive.observe(viewLifecycleOwner, {
                it?.let {
                    channel = it
                    liveShow = it.shows[0]
                    populateViews(liveShow!!, channel!!)
                    updateActionBar(liveShow, channel, true, true)
                }
            })
        } else if (showId == null) {
            // Sets liveShow here without drawing; onViewCreated draws afterwards. If the channel
            // has no shows, liveShow stays null and nothing is drawn.
            channel = requireArguments().getSerializable("channel") as Channel
            channel?.let {
                if (!it.shows.isEmpty()) {
                    liveShow = it.shows[0]
                    updateActionBar(liveShow, channel, true, true)
                }
            }
        } else {
            // The channel comes from the arguments and the show is loaded by id; the bar stays
            // collapsed, with the channel title, until the show arrives.
            channel = requireArguments().getSerializable("channel") as Channel
            updateActionBar(null, channel, false, false)
            // A one-shot observation: after the first non-null show, observers on
            // dataModel.show(showId) are removed.
            dataModel.show(showId!!).observe(viewLifecycleOwner, Observer { show ->
                show?.let {
                    dataModel.show(showId!!).removeObservers(viewLifecycleOwner)
                    liveShow = it
                    populateViews(liveShow!!, channel!!)
                    updateActionBar(liveShow, channel, true, true)
                }
            })
        }
    }

    @SuppressLint("SetTextI18n")
    private fun populateViews(liveShow: Show, channel: Channel) {
        // The card, badge and menu button become visible only once real data is drawn.
        requireView().findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.durationBadge).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.show_name_view).text = liveShow.title.decodeUTF8()
        requireView().findViewById<ImageButton>(R.id.popupMenu).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.popupMenu).setOnClickListener {
            // The menu's actions capture this liveShow and channel, so the listener set on each
            // draw uses that draw's data.
            showPopupMenu(requireContext(), it, R.menu.show_details_popup,
                listener = { menuItem ->
                    when (menuItem.itemId) {
                        R.id.popup_show_overview -> {
                            findNavController().navigate(
                                    ShowDetailsFragmentDirections.showDetailstoShowOcc(
                                            liveShow.programmeId,
                                            liveShow.image,
                                            liveShow.title
                                    ))
                            return@showPopupMenu true
                        }
                        R.id.popup_show_add_event -> {
                            // Timestamps are stored in seconds, and the event helper takes
                            // milliseconds, hence the multiplication by 1000.
                            requireActivity().insertEvent(
                                    liveShow.paId,
                                    liveShow.startTimeStamp * 1000,
                                    liveShow.endTimeStamp * 1000,
                                    liveShow.title,
                                    liveShow.description,
                                    channel.name)
                            return@showPopupMenu true
                        }
                        else -> return@showPopupMenu false
                    }
                },
                menuOps = { menu ->
                    menu.findItem(R.id.popup_show_add_event).isEnabled = (System.currentTimeMillis() / 1000 < liveShow.startTimeStamp)
                    menu.findItem(R.id.popup_show_imdb_page).isVisible = false
                    menu.findItem(R.id.popup_show_share).isVisible = false
                    menu.findItem(R.id.popup_show_imdb_series_page).isVisible = false
                }
            )
        }

        requireView().findViewById<TextView>(R.id.show_description).text = liveShow.description.decodeUTF8()
        requireView().findViewById<TextView>(R.id.repeatBadge).visibility = if (liveShow.isRepeat) View.VISIBLE else View.GONE

        // Formats the length and then removes zero parts: 1800 s gives "0h 30m" and becomes "30m",
        // 3600 s gives "1h 0m" and becomes "1h", and 5400 s stays "1h 30m".
        val durationString = DurationFormatUtils.formatDuration((liveShow.endTimeStamp - liveShow.startTimeStamp) * 1000,
                "H'h' m'm'").replace("^0+h ".toRegex(), "").replace(" 0+m".toRegex(), "")
        val genreString = liveShow.getResolvedGenre()
        // the star bar is shown only when a rating is present
        if (liveShow.filmStarRating != null) {
            requireView().findViewById<AppCompatRatingBar>(R.id.movieRateBar).visibility = View.VISIBLE
            requireView().findViewById<AppCompatRatingBar>(R.id.movieRateBar).rating = liveShow.filmStarRating!!.toFloat()
            // The trailing separator sits before the rating bar, and the genre goes in its own
            // view after it.
            requireView().findViewById<TextView>(R.id.durationText).text = "$durationString   •   "
            if (genreString != null) {
                requireView().findViewById<TextView>(R.id.genreText).text = "   •   $genreString"
                requireView().findViewById<TextView>(R.id.genreText).visibility = View.VISIBLE
            } else
                requireView().findViewById<TextView>(R.id.genreText).visibility = View.GONE
        } else {
            //if there's no rating. then just look for the other parameters and decide accordingly
            if (liveShow.specialisation == "film") {
                requireView().findViewById<AppCompatRatingBar>(R.id.movieRateBar).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.genreText).visibility = View.GONE
                // Films without a rating show duration and genre in one line, with the separate
                // genre view hidden.
                requireView().findViewById<TextView>(R.id.durationText).text = "$durationString${if (genreString != null) "   •   $genreString" else ""}"
            } else if (liveShow.episodePositionInSeries != null) {
                requireView().findViewById<TextView>(R.id.genreText).visibility = View.GONE
                requireView().findViewById<AppCompatRatingBar>(R.id.movieRateBar).visibility = View.GONE
                // Drops the "/total" part of the position, so "3/9" and "3/10" become "3" and "3/10."
                // also becomes "3".
                val episodeNumber = liveShow.episodePositionInSeries!!.replace("/\\d+.?".toRegex(), "")
                // The season label is added only when the show's link yields a season, for example
                // "45m   •   Season 2  -  Episode 3   •   Drama".
                val seasonNumber = liveShow.link?.getSEASON()
                requireView().findViewById<TextView>(R.id.durationText).text =
                        "$durationString   •   ${if (seasonNumber != null) "Season $seasonNumber  -  " else ""}Episode $episodeNumber${if (genreString != null) "   •   $genreString" else ""}"
            } else {
                requireView().findViewById<AppCompatRatingBar>(R.id.movieRateBar).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.genreText).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.durationText).text = durationString
            }
        }

        // Set up the channel number
        val userProvider = MyPreferenceManager.getProvider(requireContext())
        // Every package is checked, so if several share the user's provider, the last one's
        // position is kept. A null package list leaves no number.
        var channelNumber: String? = null
        channel.packages?.forEach {
            if (it.provider == userProvider) channelNumber = it.channelPosition
        }
        // With a number, the badge carries it and the text only adds the bullet and the name;
        // without one, the badge is hidden and the name stands alone.
        requireView().findViewById<TextView>(R.id.channelNameAndNumber).text =
                if (channelNumber == null) {
                    requireView().findViewById<BadgeView>(R.id.channelNumberView).visibility = View.GONE
                    channel.name
                }
                else {
                    requireView().findViewById<BadgeView>(R.id.channelNumberView).apply {
                        visibility = View.VISIBLE
                        fillColor = ContextCompat.getColor(requireContext(), R.color.colorBadgeFill)
                        strokeColor = ContextCompat.getColor(requireContext(), R.color.colorBadgeStroke)
                        // Converts a 1dp stroke to pixels for this screen's density.
                        strokeWidth = 1 * resources.displayMetrics.density
                        textColor = ContextCompat.getColor(requireContext(), R.color.colorBadgeText)
                    }
                    requireView().findViewById<BadgeView>(R.id.channelNumberView).text = channelNumber.toString()
                    "  •  ${channel.name}"
                }
        requireView().findViewById<TextView>(R.id.show_description).setOnClickListener {
            // Tapping the description opens a dialog built from this same show.
            ShowDetailsDialog().withShow(it.context, liveShow).show()
        }
        if (isLive()) {
            // A live show titled "Close" is treated as the channel being off air, and its end time
            // is shown as the return time.
            if (liveShow.title == "Close") {
                requireView().findViewById<ProgressBar>(R.id.show_progress_bar).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.show_end_time).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.show_interval).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.showNotLiveText).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.showNotLiveText).text = "Channel off air" + resources.getString(R.string.high_profile_dot) +
                        "returns at ${liveShow.endTime.invoke(MyPreferenceManager.retrieveTimeSystem(context))}"
            } else {
                requireView().findViewById<ProgressBar>(R.id.show_progress_bar).visibility = View.VISIBLE
                // The progress value comes from getShowProgress for this show, and the start and
                // end labels follow the user's chosen time system.
                requireView().findViewById<ProgressBar>(R.id.show_progress_bar).progress = getShowProgress(liveShow)
                requireView().findViewById<TextView>(R.id.show_interval).text =
                        liveShow.startTime(MyPreferenceManager.retrieveTimeSystem(context))
                requireView().findViewById<TextView>(R.id.show_end_time).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.show_end_time).text =
                        liveShow.endTime(MyPreferenceManager.retrieveTimeSystem(context))
                requireView().findViewById<TextView>(R.id.showNotLiveText).visibility = View.INVISIBLE
            }
        } else {
            requireView().findViewById<ProgressBar>(R.id.show_progress_bar).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.show_end_time).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.show_interval).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.showNotLiveText).visibility = View.VISIBLE
            // A show that is not live shows its day (relative to today) and its time interval in
            // place of the progress bar.
            requireView().findViewById<TextView>(R.id.showNotLiveText).text =
                    DateHelper.run { Date(liveShow.startTimeStamp * 1000).relativeDayName() } + resources.getString(R.string.high_profile_dot) +
                            getTimeIntervalString(liveShow, MyPreferenceManager.retrieveTimeSystem(context))
        }

        // The watch button is hidden on every draw.
        requireView().findViewById<View>(R.id.watchNowButton).visibility = View.GONE

        // Load logo
        Glide.with(this).load(channel.logo).into(requireView().findViewById<ImageView>(R.id.showPreview))
        // Set up the viewpager
        val pagerAdapter = MyPagerAdapter(childFragmentManager)
        // Each page receives the channel plus the ISO start of its day. Only the first page
        // carries the today flag, and it is labelled "LATER", not by its date.
        val todayBundle = Bundle().apply {
            putSerializable("channel", channel)
            putBoolean("user_action", true)
            putString(ChannelDetailsFragment.KEY_ARGS_DATE, DateHelper.run { Date().startOfDay().toIsoString() })
            putBoolean(ChannelDetailsFragment.KEY_ARGS_TODAY, true)
        }
        val todayFragment = ChannelDetailsFragment.getInstance(todayBundle)
        pagerAdapter.addPage("LATER", todayFragment)
        val tomorrowBundle = Bundle().apply {
            putSerializable("channel", channel)
            putBoolean("user_action", true)
            // Starts from the current day's midnight and adds 1 or 2 days, so the pages follow
            // calendar days no matter the current hour.
            putString(ChannelDetailsFragment.KEY_ARGS_DATE, DateHelper.run { Date().startOfDay().addDays(1).toIsoString() })
        }
        val tomorrowFragment = ChannelDetailsFragment.getInstance(tomorrowBundle)
        pagerAdapter.addPage("Tomorrow", tomorrowFragment)
        val dayAfterTomorrowBundle = Bundle().apply {
            putSerializable("channel", channel)
            putBoolean("user_action", true)
            putString(ChannelDetailsFragment.KEY_ARGS_DATE, DateHelper.run { Date().startOfDay().addDays(2).toIsoString() })
        }
        val dayAfterTomorrowFragment = ChannelDetailsFragment.getInstance(dayAfterTomorrowBundle)
        // The third tab is named after the weekday two days ahead.
        pagerAdapter.addPage(DateHelper.run { Date().addDays(2).dayName() }, dayAfterTomorrowFragment)
        requireView().findViewById<ViewPager>(R.id.containerViewPager).adapter = pagerAdapter
        // the tabs are bound only while the fragment is still attached
        if (context == null) return
        // Binds the tabs to the pager, so the tab titles come from the page titles added above.
        requireView().findViewById<TabLayout>(R.id.timelineTabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.containerViewPager))
    }

    /**
     * Does nothing beyond the superclass.
     */
    override fun onStart() {
        super.onStart()
    }

    /**
     * Does nothing beyond the superclass.
     */
    override fun onStop() {
        super.onStop()

    }

    /**
     * Closing the details screen may trigger an interstitial. The ad request waits until remote
     * config has been fetched, because the ad settings come from that config.
     */
    override fun onDestroy() {
        super.onDestroy()
        val repository = RemoteConfigRepository
        // requests an interstitial once the remote config is synchronized, unless the action is postponed
        val requestAd = {
            if (!repository.adConfig.interstitial.postponedAction)
                (activity as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_HIGH)
        }
        // Already synchronized: the stored ad config can be used at once.
        if (repository.isSynchronized) {
            Log.d("RemoteConfigRepository", "ensureSynchronized: already synchronized, returning existing value")
            requestAd()
        } else if (repository.fetchAndActivateTask?.isSuccessful != true) {
            // A pending task is reused, so a second fetch is not started; a missing or failed task
            // is replaced with a new one.
            if (repository.fetchAndActivateTask != null && repository.fetchAndActivateTask?.isComplete != true) {
                Log.d("RemoteConfigRepository", "synchronize: a task already exists, adding onComplete callback")
            } else {
                Log.d("RemoteConfigRepository", "synchronize: initiating a fetching task")
                repository.fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
            }
            // Runs on completion, possibly after this fragment is gone; the nullable activity cast
            // then makes requestAd a no-op.
            repository.fetchAndActivateTask?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("RemoteConfigRepository", "synchronize: operation succeeded")
                    // Loads every config section before the flag is set, so readers that see
                    // isSynchronized find the values ready.
                    RemoteConfigRepository.loadAdConfig()
                    RemoteConfigRepository.loadInAppUpdatesConfig()
                    RemoteConfigRepository.loadGeneralConfig()
                    RemoteConfigRepository.loadAppRatingConfig()
                    RemoteConfigRepository.isSynchronized = true
                } else {
                    Log.d("RemoteConfigRepository", "synchronize: operation failed !")
                    RemoteConfigRepository.isSynchronized = false
                }
                // The ad is still requested after a failed fetch, using whatever ad config is
                // already loaded.
                requestAd()
            }
        } else {
            // The task succeeded but the flag is unset, so the ad is requested without fetching
            // again.
            Log.d("RemoteConfigRepository", "synchronize: already synchronized, returning existing value")
            requestAd()
        }
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        firebaseAnalytics.logNoParamsEvent("close_show_details")
    }

    /**
     * postValue hands the state to the main thread asynchronously, so a later call can replace it
     * before it is seen. All seven menu flags are off on this screen.
     */
    private fun updateActionBar(liveShow: Show?, channel: Channel?, isExpanded: Boolean, animate: Boolean) {
        uiModel.visibleContent.postValue(ActionBarState(
                expanded = isExpanded,
                animateExpansion = animate,
                title = channel?.name,
                channel = channel,
                liveShow = liveShow,
                primaryColor = channel?.primaryColor,
                menusState = MenuState(false, false, false, false, false, false, false)
        ))
    }

    /**
     * Tells the user, then closes the host activity one second later, unless the fragment has
     * detached by then.
     */
    private fun handleMissingIntentData() {
        Toast.makeText(activity as Context, "Couldn't retrieve data for this channel", Toast.LENGTH_LONG).show()
        // Handler() binds to the calling thread's looper, here the main thread, where this is
        // called from an observer.
        Handler().postDelayed({
            if (context == null) return@postDelayed
            (context as MainActivity).finish()
        }, 1000)
    }
}
