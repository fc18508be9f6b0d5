/*
 * Shows one TV show's details in a vertical list, choosing how to load the show and its channel
 * from whichever fragment arguments are present. After onViewCreated sets up the list,
 * checkForData takes one of four paths: observe a channel's live show, observe a list of content
 * items, read a channel argument directly, or fetch a show by id. Each path ends in populateViews,
 * which creates the adapter once and later only submits new lists, and in updateActionBar, which
 * posts an ActionBarState to the activity-scoped UiViewModel. The channel and liveShow fields
 * carry loaded data between these steps. On destroy, the fragment requests an interstitial ad from
 * the host activity, synchronizing remote config first when that has not happened yet.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evrodex.common.INTER_AD_ACTION_COST_HIGH
import com.evrodex.common.logNoParamsEvent
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.ui.common.OrientationAwareRecyclerView
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.showdetails.ShowDetailsAdapter.Content

class ShowDetailsFragment : Fragment() {

    /**
     * dataModel is scoped to this fragment, while uiModel and subViewModel come from the activity,
     * so their state is shared with other screens.
     */
    private val dataModel: DetailsViewModel by viewModels()
    private val uiModel: UiViewModel by activityViewModels()
    private val subViewModel: SubscriptionStatusViewModel by activityViewModels()

    /**
     * These are read once in onCreate, and which of them are non-null decides the loading path in
     * checkForData.
     */
    private var showId: String? = null
    private var channelId: String? = null
    private var channelName: String? = null

    /**
     * Both stay null until a loading path fills them.
     */
    private var channel: Channel? = null
    private var liveShow: Show? = null

    /**
     * Returns true if the current live show is airing right now.
     */
    private fun isLive(): Boolean {
        // Timestamps are in seconds and both bounds are inclusive: with start 1000 and end 2000, a
        // current time of 2000 still counts as live. A null liveShow gives false.
        liveShow?.let {liveShow ->
            val startTimeStampSeconds = liveShow.startTimeStamp
            val endTimeStampSeconds = liveShow.endTimeStamp
            // Integer division truncates milliseconds to whole seconds so the value compares with
            // the show's timestamps.
            val currentTimeInSeconds = System.currentTimeMillis() / 1000
            return startTimeStampSeconds <= currentTimeInSeconds && currentTimeInSeconds <= endTimeStampSeconds
        }
        return false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        firebaseAnalytics.logNoParamsEvent("open_show_details")

        // The subscription flag is written into the arguments bundle; if there are no arguments
        // this does nothing.
        arguments?.putBoolean("isPremium", subViewModel.isSubscribedToPremium)

        showId = arguments?.getString("show_id", null)
        channelId = arguments?.getString("channel_id")
        channelName = arguments?.getString("channel_name")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_show_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Apply our custom divider between details elements in the screen
        requireView().findViewById<OrientationAwareRecyclerView>(R.id.showDetailsRecyclerView).run {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            // The !! throws if the divider drawable cannot be resolved.
            addItemDecoration(DividerShowDetails(ContextCompat.getDrawable(context, R.drawable.divider_show_details)!!))
        }

        // Only the channel-only path sets channel and liveShow directly here; the other paths set
        // them later inside observers, so the check below is usually skipped for them.
        checkForData()

        if (liveShow != null && channel != null) {
            populateViews(listOf(Content.ShowDetails(liveShow!!, channel!!)))
        }
    }

    /**
     * Loads the show details from the fragment arguments, either directly or by observing
     * the view models.
     */
    private fun checkForData() {
        // ~ if a channel id was given then observe the live show of that channel
        if (channelId != null) {
            // Shows a collapsed, empty action bar while the channel's live show loads.
            updateActionBar(show = null, channel = null, isExpanded = false, animate = false)
            val channelLiveShow = uiModel.channelLiveShow(channelId!!)
            channelLiveShow.observe(viewLifecycleOwner) {
                // Null values are ignored. The first non-null channel is used once and the
                // observer is then removed, so later emissions do not rebuild the list.
                it ?: return@observe
                channelLiveShow.removeObservers(viewLifecycleOwner)
                // An empty channel name or an empty show list counts as missing data, which shows
                // a toast and closes the activity.
                if (it.name == "" || it.shows.isEmpty()) { handleMissingIntentData() ; return@observe }
                channel = it
                // The first show in the channel's list is treated as the live one.
                liveShow = it.shows[0]
                populateViews(listOf(
                    Content.ShowDetails(liveShow!!, channel!!)
                ))
                updateActionBar(show = liveShow, channel = channel, isExpanded = true, animate = true)
            }
        }

        // ~ if a channel name and a show id were given then observe the details content
        else if (channelName != null && showId != null) {
            dataModel.contentLiveData.observe(viewLifecycleOwner) { items ->
                items ?: return@observe
                // An empty list only clears the loading indicator and leaves the current list
                // unchanged.
                if (items.isEmpty()) { uiModel.isLoading.postValue(false); return@observe }

                // The ShowDetails item decides the action bar; an ad may stand before it.
                val content = items.first { it is Content.ShowDetails }

                if (content is Content.ShowDetails) {
                    updateActionBar(show = content.show, channel = content.channel, isExpanded = true, animate = true)
                }

                populateViews(items)
            }
        }

        // ~ if only the channel was given as an argument
        else if (showId == null) {
            // The cast throws if the channel argument is missing or is not a Channel.
            channel = requireArguments().getSerializable("channel") as Channel

            // The action bar expands only when the channel has at least one show; that show then
            // becomes liveShow and is displayed by onViewCreated.
            if (channel != null && channel!!.shows.isNotEmpty()) {
                liveShow = channel!!.shows[0]
                updateActionBar(show = liveShow, channel = channel, isExpanded = true, animate = true)
            }
        }

        // ~ if the channel and a show id were given, then fetch the show via the ViewModel
        else {
            channel = requireArguments().getSerializable("channel") as Channel
            // The action bar starts collapsed with the channel's name and color but no show until
            // the fetch returns.
            updateActionBar(show = null, channel = channel, isExpanded = false, animate = false)
            dataModel.show(showId!!).observe(viewLifecycleOwner) {
                // The first non-null show is taken, and observing stops after it.
                it ?: return@observe
                dataModel.show(showId!!).removeObservers(viewLifecycleOwner)
                liveShow = it
                // channel!! depends on the argument cast above having succeeded.
                populateViews(listOf(Content.ShowDetails(liveShow!!, channel!!)))
                updateActionBar(show = liveShow, channel = channel, isExpanded = true, animate = true)
            }
        }
    }

    /**
     * Creates the adapter on the first call, otherwise submits the new list to the existing one.
     */
    private fun populateViews(itemList: List<Content>) {
        // The loading indicator is cleared before the list is built or updated.
        uiModel.isLoading.postValue(false)
        // The list must hold a ShowDetails, otherwise this throws. The channel only reaches the
        // adapter when it is created; later calls pass only the items.
        val channel = itemList.filterIsInstance<Content.ShowDetails>().first().channel

        if (requireView().findViewById<OrientationAwareRecyclerView>(R.id.showDetailsRecyclerView).adapter == null) {
            requireView().findViewById<OrientationAwareRecyclerView>(R.id.showDetailsRecyclerView).run {
                // On the first call the items are copied into a mutable list and the adapter gets
                // a new RecycledViewPool of its own.
                adapter = ShowDetailsAdapter(itemList.toMutableList(), channel, subViewModel, RecyclerView.RecycledViewPool(), uiModel)
            }
        } else {
            (requireView().findViewById<OrientationAwareRecyclerView>(R.id.showDetailsRecyclerView).adapter as ShowDetailsAdapter)
                .run { submitList(itemList) }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Request an interstitial ad once the remote config is synchronized
        if (RemoteConfigRepository.isSynchronized) {
            Log.d("RemoteConfigRepository", "ensureSynchronized: already synchronized, returning existing value")
            // When postponedAction is true, no ad is requested from this screen.
            if (!RemoteConfigRepository.adConfig.interstitial.postponedAction) {
                (activity as MainActivity?)
                    ?.interAdManager
                    ?.requestAd(INTER_AD_ACTION_COST_HIGH)
            }
        } else if (RemoteConfigRepository.fetchAndActivateTask?.isSuccessful == true) {
            Log.d("RemoteConfigRepository", "synchronize: already synchronized, returning existing value")
            if (!RemoteConfigRepository.adConfig.interstitial.postponedAction) {
                (activity as MainActivity?)
                    ?.interAdManager
                    ?.requestAd(INTER_AD_ACTION_COST_HIGH)
            }
        } else {
            // A new fetch starts only when there is no task or the previous one has finished,
            // which includes a failed one; a task still running is reused.
            if (RemoteConfigRepository.fetchAndActivateTask == null || RemoteConfigRepository.fetchAndActivateTask?.isComplete == true) {
                Log.d("RemoteConfigRepository", "synchronize: initiating a fetching task")
                RemoteConfigRepository.fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
            } else {
                Log.d("RemoteConfigRepository", "synchronize: a task already exists, adding onComplete callback")
            }

            // On success the four config groups are loaded before isSynchronized is set. On
            // failure the flag is cleared, but the ad check below still runs with the current
            // adConfig.
            RemoteConfigRepository.fetchAndActivateTask?.addOnCompleteListener {
                if (it.isSuccessful) {
                    Log.d("RemoteConfigRepository", "synchronize: operation succeeded")
                    RemoteConfigRepository.loadAdConfig()
                    RemoteConfigRepository.loadInAppUpdatesConfig()
                    RemoteConfigRepository.loadGeneralConfig()
                    RemoteConfigRepository.loadAppRatingConfig()
                    RemoteConfigRepository.isSynchronized = true
                } else {
                    Log.d("RemoteConfigRepository", "synchronize: operation failed !")
                    RemoteConfigRepository.isSynchronized = false
                }

                if (!RemoteConfigRepository.adConfig.interstitial.postponedAction) {
                    (activity as MainActivity?)
                        ?.interAdManager
                        ?.requestAd(INTER_AD_ACTION_COST_HIGH)
                }
            }
        }

        // The close event is logged after the ad logic, whichever branch ran.
        FirebaseAnalytics.getInstance(requireContext()).logNoParamsEvent("close_show_details")
    }

    /**
     * Update the actionbar of the main activity in order to reflect any changes on the data that
     * has to be displayed on it.
     */
    private fun updateActionBar(show: Show?, channel: Channel?, isExpanded: Boolean, animate: Boolean) {
        // postValue delivers the state later on the main thread, and if several values are posted
        // before delivery only the last one arrives.
        uiModel.visibleContent.postValue(
            ActionBarState(
                title = channel?.name,
                liveShow = show,
                channel = channel,
                primaryColor = channel?.primaryColor,
                visible = true,
                menusState = MenuState(false, false, false, false, false, false,
                searchMenuVisible = false),
                expanded = isExpanded,
                animateExpansion = animate
            )
        )
    }

    private fun handleMissingIntentData() {
        Toast.makeText(
            activity,
            "Couldn't retrieve data for this channel",
            Toast.LENGTH_LONG
        ).show()
        // Handler() binds to the calling thread's looper and finishes the host activity 1000 ms
        // after the toast is shown.
        Handler().postDelayed({
            (context as MainActivity?)?.finish()
        }, 1000)
    }
}
