/*
 * Shows the list of episodes for one programme and opens the detail screen when an episode is
 * tapped. A RecyclerView adapter sends its events through eventPipeline. Episode clicks navigate
 * directly, and every other event goes to the fragment's ShowOccurrencesViewModel. Episodes from
 * that view model fill the adapter and hide the activity-wide loading spinner. onStart sets the
 * action bar from the navigation arguments. onDestroy requests an interstitial ad, first syncing
 * remote config through the shared RemoteConfigRepository if needed.
 */
package com.evrodex.tvguideengine.ui.showoccurrences

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evrodex.common.INTER_AD_ACTION_COST_MEDIUM
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.Episode
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.twiceperfect.admanager.interstitial.InterstitialAdManager

class ShowOccurrencesFragment : Fragment() {

    private val viewModel by viewModels<ShowOccurrencesViewModel>()
    /**
     * Scoped to the activity, so isLoading and visibleContent posted here drive the host's spinner
     * and action bar.
     */
    private val uiViewModel by activityViewModels<UiViewModel>()
    private val subViewModel by activityViewModels<SubscriptionStatusViewModel>()
    /**
     * Supplies programmeTitle, showPicture and programmeId, which are read in onStart.
     */
    private val args by navArgs<ShowOccurrencesFragmentArgs>()
    /**
     * Only OnEpisodeClick is handled in the fragment; it opens nav_detail with the episode's
     * channel name and show id.
     */
    private val eventPipeline: (ShowOccEvents) -> Unit = {
        if (it is ShowOccEvents.OnEpisodeClick)
            findNavController().navigate(R.id.nav_detail, Bundle().apply {
                putString("channel_name", it.episode.channelName)
                putString("show_id", it.episode.showId)
                putBoolean("user_action", true)
            })
        else viewModel.handleEvent(it)
    }
    /**
     * Looks up the RecyclerView on every access, so it throws if used while the view is null. The
     * cast relies on the adapter set in onViewCreated.
     */
    private val mAdapter get() = view!!.findViewById<RecyclerView>(R.id.showOccRecycler).adapter as ShowOccAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_show_occurrences, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()!!.findViewById<RecyclerView>(R.id.showOccRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            // Passing eventPipeline lets row interactions flow back into this fragment.
            adapter = ShowOccAdapter(eventPipeline)
        }

        // Tied to the view lifecycle, so updates stop once the view is destroyed. A null value
        // leaves the spinner and list unchanged.
        viewModel.episodes.observe(viewLifecycleOwner) { episodes ->
            if (episodes == null) return@observe

            // Hide loading spinner
            uiViewModel.isLoading.postValue(false)

            // Show episodes
            mAdapter.submitList(episodes)

        }
    }

    override fun onStart() {
        super.onStart()
        // showPicture fills both image and previewUrl. Every menu flag is false, so this screen
        // hides all action bar menus.
        uiViewModel.visibleContent.postValue(
            ActionBarState(
                visible = true,
                title = args.programmeTitle,
                episode = Episode(
                    title = args.programmeTitle,
                    image = args.showPicture,
                    previewUrl = args.showPicture,
                    programmeId = args.programmeId
                ),
                menusState = MenuState(
                    sortMenuVisible = false,
                    providerMenusVisible = false,
                    regionMenuVisible = false,
                    bbcRegionMenuVisible = false,
                    itvRegionMenuVisible = false,
                    searchMenuVisible = false
                )
            )
        )
    }

    // Invoke InterAd
    override fun onDestroy() {
        super.onDestroy()
        // Up to three routes lead to the same medium-cost ad request, each skipped when
        // postponedAction is set. The routes are: already synchronized, an existing task that
        // succeeded, or a listener on a pending or new fetch.
        RemoteConfigRepository.run {
            if (isSynchronized) {
                Log.d(
                    "RemoteConfigRepository",
                    "ensureSynchronized: already synchronized, returning existing value"
                )
                // Each "?: return" ends onDestroy silently if the activity or its interAdManager
                // is null.
                if (!adConfig.interstitial.postponedAction) {
                    ((activity ?: return) as MainActivity).interAdManager?.requestAd(
                        INTER_AD_ACTION_COST_MEDIUM
                    ) ?: return
                }
                return
            }

            // Covers a fetch that finished successfully before isSynchronized was set.
            if (fetchAndActivateTask != null && fetchAndActivateTask!!.isSuccessful) {
                Log.d(
                    "RemoteConfigRepository",
                    "synchronize: already synchronized, returning existing value"
                )

                if (!adConfig.interstitial.postponedAction) {
                    ((activity ?: return) as MainActivity).interAdManager?.requestAd(
                        INTER_AD_ACTION_COST_MEDIUM
                    ) ?: return
                }

                return
            }


            // A fetch still in flight is reused; execution continues so a listener is attached to
            // it.
            if (fetchAndActivateTask != null && !fetchAndActivateTask!!.isComplete) {
                Log.d(
                    "RemoteConfigRepository",
                    "synchronize: a task already exists, adding onComplete callback"
                )
                // No return here pls
            } else {
                Log.d(
                    "RemoteConfigRepository",
                    "synchronize: initiating a fetching task"
                )
                // A fetch that completed but failed also reaches here. For example, after one
                // failure, the next onDestroy starts a new fetch. The task is stored on the
                // repository so later calls can reuse it.
                fetchAndActivateTask =
                    FirebaseRemoteConfig.getInstance().fetchAndActivate()
            }

            fetchAndActivateTask?.addOnCompleteListener(object : OnCompleteListener<Boolean> {
                override fun onComplete(task: Task<Boolean>) {
                    if (task.isSuccessful) {
                        Log.d(
                            "RemoteConfigRepository",
                            "synchronize: operation succeeded"
                        )

                        RemoteConfigRepository.run {
                            // Loads all four config sections before isSynchronized is set, so
                            // later onDestroy calls take the first branch and find adConfig
                            // filled.
                            loadAdConfig()
                            loadInAppUpdatesConfig()
                            loadGeneralConfig()
                            loadAppRatingConfig()
                            isSynchronized = true
                        }

                        // The activity is read when the task completes. If the fragment is
                        // detached by then, it is null and no ad is requested.
                        if (!adConfig.interstitial.postponedAction) {
                            ((activity ?: return) as MainActivity).interAdManager?.requestAd(
                                INTER_AD_ACTION_COST_MEDIUM
                            ) ?: return
                        }

                        return
                    }
                    Log.d(
                        "RemoteConfigRepository",
                        "synchronize: operation failed !"
                    )

                    // After a failure, the ad decision still uses whatever adConfig currently
                    // holds.
                    RemoteConfigRepository.isSynchronized = false

                    if (!adConfig.interstitial.postponedAction) {
                        ((activity ?: return) as MainActivity).interAdManager?.requestAd(
                            INTER_AD_ACTION_COST_MEDIUM
                        ) ?: return
                    }
                }
            })

            return
        }
    }

}
