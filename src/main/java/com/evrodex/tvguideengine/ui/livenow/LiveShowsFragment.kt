/*
 * Shows one filtered group of live channels as a list whose order comes from user preferences.
 * onCreate picks the filter from saved state, then arguments, defaulting to "all", and builds the
 * observer. onViewCreated sets up the list, adapter and drag helper, restores scroll state from
 * the shared UI model, then starts observing the parent's channel map. Each map update takes the
 * filter's entry, sorts it and hands a copy to the adapter. onStop saves the scroll position under
 * "live-<filter>" so a new fragment with the same filter can return to it.
 */
package com.evrodex.tvguideengine.ui.livenow

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.ui.common.SortStatus
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.genreorder.GenreSwipeAndDragHelper
import com.evrodex.tvguideengine.ui.showdetails.DivideItemDecoration
import java.util.SortedMap

/**
 * LiveShowsFragment that shows channels which are live.
 */
class LiveShowsFragment : Fragment() {
    /**
     * Scoped to the parent fragment, so sibling fragments with other filters read the same channel
     * map.
     */
    private lateinit var dataModel: LiveNowViewModel
    /**
     * Activity-scoped; holds the loading flag, menu visibility and saved list states keyed by
     * string.
     */
    private val uiModel: UiViewModel by activityViewModels()

    private lateinit var dataObserver: Observer<SortedMap<String, ArrayList<Channel>>?>
    /**
     * Selects the entry in the channel map and also forms the "live-<filter>" view-state key.
     */
    private var filter: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireParentFragment throws if this fragment is not hosted inside another fragment.
        dataModel = ViewModelProvider(this.requireParentFragment()).get(LiveNowViewModel::class.java)
        filter = if (savedInstanceState != null) {
            savedInstanceState.getString(KEY_FILTER, "all")
        } else {
            arguments?.getString(
                KEY_FILTER
            ) ?: "all"
        }

        // Updates are ignored when the fragment has no context or the map is null; a filter
        // missing from the map gives an empty list, which clears the adapter.
        dataObserver = Observer { map ->
            if (context != null && map != null) {
                val channelList = when {
                    map.containsKey(filter) -> {
                        map[filter]!!
                    }

                    else -> {
                        ArrayList()
                    }
                }
                // Loading ends on any non-null map, even when this filter has no channels.
                uiModel.isLoading.postValue(false)

                val prefsPos = context?.getSharedPreferences(
                    "channel_positions",
                    Context.MODE_PRIVATE
                )
                val prefsRecent = context?.getSharedPreferences(
                    "channel_recent",
                    Context.MODE_PRIVATE
                )


                // An applied list overrides every sort status: channels are ordered by their index
                // in the saved name list, and names not in it get -1 and so come first; e.g. with
                // names [B, A], channels C, A, B come out C, B, A.
                val sortedList = if (MyPreferenceManager.isListApplied(context)) {
                    val ids = MyPreferenceManager.getAppliedListChannelsNameList(context)
                    channelList.sortedWith(compareBy { ids.indexOf(it.name) })
                } else {
                    when (MyPreferenceManager.getSortStatus(requireContext().applicationContext)) {
                        SortStatus.SORT_PROVIDER_POS -> {
                            channelList
                        }

                        SortStatus.SORT_A_Z -> {
                            channelList.sortedWith(compareBy { it.name.lowercase() })
                        }

                        SortStatus.SORT_Z_A -> {
                            channelList.sortedWith(compareByDescending { it.name.lowercase() })
                        }

                        // Channels without a stored value read as 1, so they sort below any
                        // channel stored with a larger value.
                        SortStatus.SORT_RECENT -> {
                            channelList.sortedWith(compareByDescending<Channel> {
                                prefsRecent?.getLong(
                                    it.id,
                                    1
                                )
                            })
                        }

                        // Channels never dragged read Int.MAX_VALUE and so fall after every stored
                        // position.
                        SortStatus.SORT_DRAG -> {
                            // Stored drag position first, name as tie-breaker
                            channelList.sortedWith(
                                compareBy<Channel>(
                                    { prefsPos?.getInt(it.id, Int.MAX_VALUE) },
                                    { it.name.lowercase() }
                                )
                            )
                        }

                        else -> {
                            // Any other status falls back to case-insensitive A–Z.
                            channelList.sortedWith(compareBy { it.name.lowercase() })
                        }
                    }
                }
                // For SORT_PROVIDER_POS the sorted list is the map's own list, so the copy keeps
                // the adapter from holding or changing it.
                requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView)
                    .run {

                        (adapter as ChannelAdapter).updateData(ArrayList(sortedList))
                    }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)


        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).apply {
            isNestedScrollingEnabled = false
        }

        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).apply {

            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter =
                ChannelAdapter(context, arrayListOf(), lifecycleScope).apply {
                    // Restored scroll state is held back until the adapter has items, since it
                    // starts empty and fills only when the observer fires.
                    stateRestorationPolicy =
                        RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
                }
            val divider = ContextCompat.getDrawable(context, R.drawable.divider)!!
            addItemDecoration(
                DivideItemDecoration(divider)
            )
            // Long-press drag reorders rows (no swipe); ChannelAdapter.onViewMoved stores the order for SORT_DRAG.
            ItemTouchHelper(GenreSwipeAndDragHelper(adapter as ChannelAdapter)).attachToRecyclerView(this)


        }



        // Restores the scroll position saved by onStop for this filter, if one exists.
        if (uiModel.retrieveViewState("live-$filter") != null) {
            Log.d("LiveShowsFragment", "retrieveViewState: $filter")

            requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView)
                .layoutManager?.onRestoreInstanceState(uiModel.retrieveViewState("live-$filter"))
        }
        // Tied to the view lifecycle so the observer, which calls requireView, only runs while the
        // view exists.
        dataModel.channelList.observe(viewLifecycleOwner, dataObserver)
    }



    override fun onStart() {
        super.onStart()
        // The !! throws if isMenuVisible has never been given a value.
        if (!(uiModel.isMenuVisible.value!!)) {
            uiModel.isMenuVisible.postValue(true)
        }
    }

    override fun onStop() {
        Log.d("LiveShowsFragment", "onStop")
        // Saved in onStop, while the view still exists, so the position survives the view being
        // destroyed and rebuilt.
        uiModel.saveViewState("live-$filter",
            requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).layoutManager!!.onSaveInstanceState()
        )
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d("LiveShowsFragment", "onSaveInstanceState")
        outState.putString(KEY_FILTER, filter)
    }


    companion object {
        const val KEY_FILTER = "filter"
        /**
         * Puts the filter in the arguments so onCreate can read it, including after the system
         * recreates the fragment.
         */
        fun getInstance(filter: String): LiveShowsFragment {
            return LiveShowsFragment().apply {
                val bundle = arguments ?: Bundle()
                arguments = bundle.apply {
                    putString(KEY_FILTER, filter)
                }
            }
        }
    }
}
