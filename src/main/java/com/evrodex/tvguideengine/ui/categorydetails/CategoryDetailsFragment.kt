/*
 * Shows a two-column grid of shows for one genre and routes taps on them either to a show's detail
 * screen or to a list of its time slots. The fragment-scoped view model supplies the genre and a
 * stream of loading, success and error results; each result's data is handed to the adapter, and
 * the activity-scoped UI view model receives the loading flag and the action bar state. Item taps
 * enter eventPipelineCallback, which waits for remote config and may first request an interstitial
 * ad before running clickAction. Leaving the screen can also request an interstitial, but only
 * when ads are not tied to user actions.
 */
package com.evrodex.tvguideengine.ui.categorydetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrodex.common.INTER_AD_ACTION_COST_LIGHT
import com.evrodex.common.logEvent
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.Resource
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.explore.MarginItemDecoration

class CategoryDetailsFragment : Fragment() {

    private val viewModel: CategoryDetailsViewModel by viewModels()
    private val uiViewModel: UiViewModel by activityViewModels()
    private val args: CategoryDetailsFragmentArgs by navArgs()
    /**
     * Assigned in onCreate and passed to the adapter in onViewCreated, so it is set before any
     * item can be tapped.
     */
    internal lateinit var eventPipelineCallback: (event: CategoryDetailsEvent) -> Unit
    private val adapter: CategoryDetailsAdapter?
        get() {
            // Uses requireView, so reading this property before onCreateView or after the view is
            // destroyed throws instead of returning null.
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoryDetails)
            return recyclerView?.adapter as CategoryDetailsAdapter?
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FirebaseAnalytics.getInstance(requireContext()).logEvent(
            "open_category_details",
            "category_name" to viewModel.genre
        )

        // When the ad manager returns a non-null result, clickAction runs only through the ad
        // callback. A null result, whether from no activity, no ad manager or no ad, runs the
        // action at once, so it never runs twice.
        eventPipelineCallback = { event ->
            RemoteConfigRepository.ensureSynchronized {

                if (RemoteConfigRepository.adConfig.interstitial.postponedAction) {
                    val hasLauncher = (context as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_LIGHT) {
                        this.clickAction(event)
                    }

                    if (hasLauncher != null) return@ensureSynchronized
                }

                this.clickAction(event)
            }
        }
    }

    private fun clickAction(event: CategoryDetailsEvent) {
        when (event) {
            is CategoryDetailsEvent.RequestShowDetails -> {
                val bundle = Bundle().apply {
                    putString("channel_name", event.channelName)
                    putString("show_id", event.showId)
                    putBoolean("user_action", true)
                }
                findNavController().navigate(R.id.nav_detail, bundle)
            }
            is CategoryDetailsEvent.OnShowItemClick -> {

                val show = event.show
                if (show.hasMultipleTimeSpots) {
                    findNavController().navigate(
                        CategoryDetailsFragmentDirections
                            .catDetToShowOcc(event.show.programmeId,event.show.image,event.show.title)
                    )
                } else {
                    // A show with a single slot goes back through the pipeline rather than calling
                    // clickAction directly, so the ad check runs again for the derived event. The
                    // show's ids list needs at least one entry here.
                    eventPipelineCallback(
                        CategoryDetailsEvent.RequestShowDetails(
                            showId = show.ids[0],
                            channelName = show.channelName
                        )
                    )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_category_details, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoryDetails)

        // Removing the item animator means list updates apply without change animations.
        recyclerView.itemAnimator = null
        recyclerView.adapter = CategoryDetailsAdapter(eventPipelineCallback)

        // Two spans per row; the lookup below gives header rows both spans, so headers sit alone
        // and other items pair up.
        val layoutManager = GridLayoutManager(recyclerView.context, 2, RecyclerView.VERTICAL, false).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val type = recyclerView.adapter?.getItemViewType(position)
                    // a header takes the full row
                    return if (type == CategoryDetailsAdapter.VIEW_TYPE_HEADER) 2 else 1
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.isNestedScrollingEnabled = false

        // Converts 8 dp to whole pixels by truncation, for example density 2.75 gives 22 and
        // density 1.5 gives 12.
        val spaceInPx = (8 * recyclerView.resources.displayMetrics.density).toInt()
        recyclerView.addItemDecoration(MarginItemDecoration(spaceInPx, true))

        // After any in-place change or removal in the list, the grid jumps back to the first item,
        // so a new list for the genre starts at the top.
        this.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                requireView()
                    .findViewById<RecyclerView>(R.id.recyclerViewCategoryDetails)
                    .scrollToPosition(0)
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                requireView()
                    .findViewById<RecyclerView>(R.id.recyclerViewCategoryDetails)
                    .scrollToPosition(0)
            }
        })

        viewModel.showsLiveData.observe(viewLifecycleOwner) { uiModelResource ->

            if (uiModelResource == null) return@observe

            // Success and Error both clear the shared loading flag, while Loading leaves it
            // untouched. All three still show whatever data they carry.
            if (uiModelResource is Resource.Success) {
                uiViewModel.isLoading.postValue(false)
                this.adapter?.submitList(uiModelResource.data)
            } else if (uiModelResource is Resource.Loading) {
                this.adapter?.submitList(uiModelResource.data)
            } else if (uiModelResource is Resource.Error) {
                uiViewModel.isLoading.postValue(false)
                this.adapter?.submitList(uiModelResource.data)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Posted on every start, so returning from a detail screen restores this screen's action
        // bar, titled with the genre name passed in the navigation arguments.
        val actionBarState = ActionBarState(
            true,
            false,
            true,
            this.args.genreName,
            null,
            null,
            null,
            null,
            null,
            false,
            MenuState(false, false, false, false, false, false, true, false, false, true),
            null,
            false,
            false,
            false
        )

        uiViewModel.visibleContent.postValue(actionBarState)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Request an interstitial on leave only when it is not postponed to a user action
        RemoteConfigRepository.ensureSynchronized {
            // The callback can run after destruction, when activity may already be null; then the
            // safe calls skip the request.
            if (RemoteConfigRepository.adConfig.interstitial.postponedAction) return@ensureSynchronized
            (activity as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_LIGHT)
        }
    }
}
