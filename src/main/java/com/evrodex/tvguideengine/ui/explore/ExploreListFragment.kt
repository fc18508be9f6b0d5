/*
 * Shows the genre categories as a two-column grid and opens a category's details when one is
 * clicked. Categories flow from CategoryListViewModel's LiveData into CategoryListAdapter. The
 * activity-scoped UiViewModel carries the loading flag, refresh requests and the action bar state.
 * Before navigating, a click makes sure the remote config has been fetched, and pending clicks
 * share one fetch task kept in RemoteConfigRepository. When the ad config asks for a postponed
 * action, navigation is routed through the activity's interstitial ad request.
 */
package com.evrodex.tvguideengine.ui.explore

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evrodex.common.INTER_AD_ACTION_COST_LIGHT
import com.evrodex.common.logNoParamsEvent
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.ui.common.UiViewModel

class ExploreListFragment : Fragment() {

  companion object {
    private const val TAG = "RemoteConfigRepository"
  }

  private val viewModel : CategoryListViewModel by viewModels()
  private val uiModel : UiViewModel by activityViewModels()

  /**
   * Looks the RecyclerView up on every access, so it works only after onViewCreated has set the
   * adapter and before the view is destroyed; outside that window requireView or the cast throws.
   */
  private val adapter: CategoryListAdapter
    get() = requireView().findViewById<RecyclerView>(R.id.categoryListRecyclerView).adapter as CategoryListAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Logged in onCreate, so once per fragment instance rather than each time the view is
    // recreated.
    FirebaseAnalytics.getInstance(requireContext()).logNoParamsEvent("open_explore")
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.fragment_category_list, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    requireView().findViewById<RecyclerView>(R.id.categoryListRecyclerView).also {
      it.isNestedScrollingEnabled = false
      with(it) {
        layoutManager = GridLayoutManager(context, 2)
        adapter = CategoryListAdapter()
        // The margin is 8 dp turned into pixels and truncated; for example, 8 × 2.625 density =
        // 21.0 gives 21 px.
        addItemDecoration(MarginItemDecoration((8 * resources.displayMetrics.density).toInt(), false))
      }
    }

    /** Start observing LiveData **/
    adapter.onClickLive.observe(viewLifecycleOwner) { category ->
      category ?: return@observe

      // Kept local so every completion path below runs the same navigation with the clicked
      // category captured.
      fun clickAction() {
        // A click made while the config fetch was pending may land after the screen was left or
        // another click navigated; it is dropped then.
        if (!isAdded || findNavController().currentDestination?.id != R.id.nav_categories) return
        findNavController().navigate(
          ExploreListFragmentDirections.actionNavCategoriesToCategoryDetailsFragment(
            genreKey = category.key,
            genreName = category.name
          )
        )
      }

      val remoteConfigRepository = RemoteConfigRepository
      // There are three cases: the flag is already set, an earlier fetch task has succeeded, or a
      // fetch must be started or awaited. Each case ends in the same ad-then-navigate step.
      if (remoteConfigRepository.isSynchronized) {
        Log.d(TAG, "ensureSynchronized: already synchronized, returning existing value")
        // When the call chain yields null because the context or its interAdManager is missing,
        // the elvis navigates at once; otherwise navigation waits for the ad request's callback. A
        // non-null context that is not a MainActivity makes the cast throw.
        if (remoteConfigRepository.adConfig.interstitial.postponedAction) {
          (context as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_LIGHT) {
            clickAction()
          } ?: clickAction()
        } else clickAction()
        // check if a task observing RemoteConfig values has already succeeded
      } else if (remoteConfigRepository.fetchAndActivateTask !== null &&
      remoteConfigRepository.fetchAndActivateTask?.isSuccessful == true) {
        // This branch neither reloads the config sections nor sets isSynchronized, so it reads
        // adConfig as it currently stands.
        Log.d(TAG, "synchronize: already synchronized, returning existing value")
        if (remoteConfigRepository.adConfig.interstitial.postponedAction) {
          (context as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_LIGHT) {
            clickAction()
          } ?: clickAction()
        } else clickAction()
      } else {
        // A complete task reaches here only if it failed, since a successful one is taken by the
        // branch above.
        if (remoteConfigRepository.fetchAndActivateTask == null ||
          remoteConfigRepository.fetchAndActivateTask?.isComplete == true) {
          /*
          No task is observing RemoteConfig values yet, or the previous one
          has finished without success, so a new one is created.
           */
          Log.d(TAG, "synchronize: initiating a fetching task")
          // Stored in the shared repository so that clicks made before completion attach to this
          // task instead of starting another fetch.
          remoteConfigRepository.fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
        } else {
          Log.d(TAG, "synchronize: a task already exists, adding onComplete callback")
        }
        // Each click made while the fetch is pending adds its own listener; only the first one
        // navigates when the task completes.
        remoteConfigRepository.fetchAndActivateTask?.addOnCompleteListener { task ->
          if (task.isSuccessful) {
            Log.d(TAG, "synchronize: operation succeeded")
            remoteConfigRepository.apply {
              // Parses each config section once the fetched values are active.
              loadAdConfig()
              loadInAppUpdatesConfig()
              loadGeneralConfig()
              loadAppRatingConfig()
            }
            // Later clicks then take the first branch without touching the task.
            remoteConfigRepository.isSynchronized = true
            if (remoteConfigRepository.adConfig.interstitial.postponedAction) {
              (context as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_LIGHT) {
                clickAction()
              } ?: clickAction()
            } else clickAction()
          } else {
            Log.d(TAG, "synchronize: operation failed !")
            // A failed fetch still navigates, using the current adConfig; because the task is now
            // complete, the next click starts a new fetch.
            remoteConfigRepository.isSynchronized = false
            if (remoteConfigRepository.adConfig.interstitial.postponedAction) {
              (context as MainActivity?)?.interAdManager?.requestAd(INTER_AD_ACTION_COST_LIGHT) {
                clickAction()
              } ?: clickAction()
            } else clickAction()
          }
        }
      }
    }
    // Every non-null list clears the loading flag and replaces the adapter's list; null emissions
    // are ignored.
    viewModel.getCategoriesLiveData().observe(viewLifecycleOwner) { categories ->
      categories ?: return@observe
      uiModel.isLoading.postValue(false)
      adapter.submitList(categories)
    }
    // Each emission asks the view model to reload the categories.
    uiModel.requestDataRefresh.observe(viewLifecycleOwner) { doForce ->
      viewModel.refreshData()
    }
  }

  /**
   * Runs on every start, so returning to this screen restores its title and shows only the
   * provider and search menus.
   */
  override fun onStart() {
    super.onStart()
    uiModel.apply {
      visibleContent.postValue(
        ActionBarState(
          visible = true,
          title = getString(R.string.explore),
          menusState = MenuState(
            sortMenuVisible = false, providerMenusVisible = true, regionMenuVisible = false,
            bbcRegionMenuVisible = false, itvRegionMenuVisible = false, searchMenuVisible = true
          )
        )
      )
    }
  }
}
