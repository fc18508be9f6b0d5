/*
 * Shows one day's TV schedule in a GridTimelineView and opens a show's detail screen when a cell
 * is clicked. The grid data comes from a TimelineViewModel shared through the parent fragment,
 * while loading, refresh requests and saved scroll state go through an activity-wide UiViewModel,
 * all keyed by this page's date string. Observers are attached in onStart and removed in onStop,
 * and onStop also saves the grid state so that onViewCreated can restore it. A click first makes
 * sure the remote config is synchronized, then may show an interstitial, and only then navigates.
 */
package com.evrodex.tvguideengine.ui.timeline

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evrodex.common.INTER_AD_ACTION_COST_HIGH
import com.evrodex.gridtimeline.Channel
import com.evrodex.gridtimeline.GridTimelineView
import com.evrodex.gridtimeline.ShowCell
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.helper.toIsoString
import com.evrodex.tvguideengine.ui.common.UiViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimelineFragment : Fragment() {

    companion object {
        const val KEY_ARGS_DATE = "timeline_date"
        const val KEY_ARGS_IS_TODAY = "is_today"

        /**
         * The date must be in yyyy-MM-dd form, because onViewCreated parses it with that pattern
         * and a non-null assertion.
         */
        fun getInstance(date: String, isToday: Boolean): TimelineFragment {
            val args = Bundle()
            args.putString(KEY_ARGS_DATE, date)
            args.putBoolean(KEY_ARGS_IS_TODAY, isToday)
            val fragment = TimelineFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var dataModel: TimelineViewModel
    private val uiModel: UiViewModel by activityViewModels()
    private lateinit var date: String
    private var isToday: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the parent fragment gives every timeline page under it one shared
        // TimelineViewModel. requireParentFragment throws if this fragment is not nested in
        // another fragment.
        dataModel = ViewModelProvider(this.requireParentFragment()).get(
            TimelineViewModel::class.java
        )
        // If no date argument is present, the page falls back to the current date.
        date = arguments?.getString(
            KEY_ARGS_DATE
        ) ?: Date().toIsoString()
        isToday = arguments?.getBoolean(KEY_ARGS_IS_TODAY) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_timeline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val gridTimelineView = requireView().findViewById<GridTimelineView>(R.id.gridTimeline)
        // Saved state is stored per date. When it is restored, auto-scroll is turned off so the
        // user's earlier position is kept. On a first visit the grid scrolls to now instead.
        if (uiModel.retrieveViewState(date) != null) {
            gridTimelineView.onRestoreInstanceState(
                uiModel.retrieveViewState(
                    date
                )
            )
            gridTimelineView.setAutoScrollToNow(false)
        } else {
            gridTimelineView.setAutoScrollToNow(true)
        }

        gridTimelineView.setNowLineColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        gridTimelineView.setShowCellBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorTimelineShowCell
            )
        )
        gridTimelineView.setLiveShowCellBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTimelineLiveShowCell))
        gridTimelineView.setTimelineBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorContentContainerLight
            )
        )
        gridTimelineView.setGlobalBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTimelineGlobalBackground))
        gridTimelineView.setInterCellularMarginDP(2.5f)
        // Clicks that carry no show cell are ignored.
        gridTimelineView.setGridClickListener { channel, showCell ->
            if (showCell == null) return@setGridClickListener

            // Shows an interstitial first when the action is postponed, otherwise opens the show directly
            fun openShow() {
                // With postponedAction on, the show opens from the ad callback. If the call chain
                // yields null, for example when interAdManager is null, the elvis branch opens the
                // show at once.
                if (RemoteConfigRepository.adConfig.interstitial.postponedAction) {
                    (gridTimelineView.context as MainActivity?)?.interAdManager?.requestAd(
                        INTER_AD_ACTION_COST_HIGH
                    ) {
                        clickAction(channel, showCell)
                    } ?: clickAction(channel, showCell)
                } else {
                    clickAction(channel, showCell)
                }
            }

            // Make sure the remote config is synchronized before acting on the click
            if (RemoteConfigRepository.isSynchronized) {
                Log.d("RemoteConfigRepository", "ensureSynchronized: already synchronized, returning existing value")
                openShow()
            } else if (RemoteConfigRepository.fetchAndActivateTask?.isSuccessful == true) {
                Log.d("RemoteConfigRepository", "synchronize: already synchronized, returning existing value")
                openShow()
            } else {
                // A fetch that is still running is reused rather than started twice. A new fetch
                // starts only when there is no task or the last one has finished, which here means
                // it failed, since success was handled above. For example, a running task gets a
                // second listener, while a failed, finished task is replaced.
                if (RemoteConfigRepository.fetchAndActivateTask != null &&
                    RemoteConfigRepository.fetchAndActivateTask?.isComplete != true
                ) {
                    Log.d("RemoteConfigRepository", "synchronize: a task already exists, adding onComplete callback")
                } else {
                    Log.d("RemoteConfigRepository", "synchronize: initiating a fetching task")
                    RemoteConfigRepository.fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
                }
                // openShow runs after both success and failure, so a click is never dropped. On
                // failure it uses whatever ad config was already loaded. A Play Services Task that
                // has already finished calls a newly added listener right away.
                RemoteConfigRepository.fetchAndActivateTask?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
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
                    openShow()
                }
            }
        }
        // parse throws ParseException if the date does not match yyyy-MM-dd.
        val template: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
        val displayDate: Date = template.parse(date)!!
        gridTimelineView.setDisplayDate(displayDate)
        // The scroll-to-now button is only shown on today's page.
        requireView().findViewById<FloatingActionButton>(R.id.scrollToNowButton).visibility =
            if (isToday) View.VISIBLE else View.GONE
        requireView().findViewById<FloatingActionButton>(R.id.scrollToNowButton).setOnClickListener {
            requireView().findViewById<GridTimelineView>(R.id.gridTimeline).scrollToNow(true)
        }
    }

    /**
     * The detail screen receives the channel name, the show id and user_action set to true.
     */
    fun clickAction(channel:Channel, showCell: ShowCell){
        val arguments: Bundle? =
            Bundle().apply {
                putString(
                    "channel_name",
                    channel.name
                )
                putString(
                    "show_id",
                    showCell.id
                )
                putBoolean(
                    "user_action",
                    true
                )
            }
        // Any exception from navigation is caught and only logged, not just the duplicate case.
        try {
            activity?.findNavController(R.id.nav_host_fragment)
                ?.navigate(
                    R.id.action_timeline_to_detail,
                    arguments
                )
        } catch (e:Exception){
            //Duplicate navigation attempts fail silently.
            Log.d("TimelineFragment","Duplicate navigation attempt")
        }
    }

    /**
     * This runs on every onStart with the fragment itself as lifecycle owner. Removing the
     * observers in onStop is what keeps them from stacking up.
     */
    private fun observe() {
        dataModel.getGridList(date).observe(this) {
            it ?: return@observe
            // An empty list only clears the loading flag and leaves the grid as it is.
            if (it.isEmpty()) {
                uiModel.isLoading.postValue(false)
                return@observe
            }
            for (c in it) {
                // The loop walks a copy of the list, so removing items from c.shows does not break
                // the iteration. A show is dropped if it has a missing time, starts after it ends
                // (10:00 to 09:00) or has an empty name. A show whose start equals its end is
                // kept.
                for (sc in c.shows.toList()) {
                    val st = sc.startTime
                    val et = sc.endTime
                    if (st == null || et == null || st > et || sc.name == "") {
                        c.shows.remove(sc)
                    }
                }
            }
            uiModel.isLoading.postValue(false)
            requireView().findViewById<GridTimelineView>(R.id.gridTimeline).addData(it)
        }
        //Trigger a data refresh if requested
        uiModel.requestDataRefresh.observe(this) { shouldFetch ->
            shouldFetch ?: return@observe
            // true calls updateData and false calls triggerObserver for this date. The value is
            // then reset to null, which the guard above skips, so the same request is not handled
            // again when the observer is attached once more.
            if (shouldFetch) {
                dataModel.updateData(date)
            } else {
                dataModel.triggerObserver(date)
            }
            //Reset value
            uiModel.requestDataRefresh.value = null
        }
    }

    override fun onStart() {
        super.onStart()
        observe()
        // The loading flag is set on every start and cleared by the grid observer once a list
        // arrives.
        uiModel.isLoading.postValue(true)
    }

    override fun onStop() {
        super.onStop()
        // The grid state is saved under this date before the observers are detached, and
        // onViewCreated restores it the next time this date's view is created.
        uiModel.saveViewState(
            date,
            requireView().findViewById<GridTimelineView>(R.id.gridTimeline).onSaveInstanceState()
        )
        dataModel.getGridList(date).removeObservers(this)
        uiModel.requestDataRefresh.removeObservers(this)
    }
}
