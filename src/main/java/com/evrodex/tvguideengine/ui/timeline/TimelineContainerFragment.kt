/*
 * Shows a programme timeline with one day per tab. Each selected tab swaps in a child
 * TimelineFragment for that day's date. The selected tab index is kept in the activity-scoped
 * UiViewModel under the key "timeline" across stops and restarts. onViewCreated registers the tab
 * listener, then either reselects the saved tab or loads the current one, and onStart pushes the
 * action bar and menu state.
 */
package com.evrodex.tvguideengine.ui.timeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrodex.common.logNoParamsEvent
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.helper.addDays
import com.evrodex.tvguideengine.helper.dayName
import com.evrodex.tvguideengine.helper.startOfDay
import com.evrodex.tvguideengine.helper.toIsoString
import com.evrodex.tvguideengine.ui.common.UiViewModel
import java.util.Date

class TimelineContainerFragment : Fragment() {

    private val uiModel : UiViewModel by activityViewModels()
    private val dataModel : TimelineViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAnalytics.getInstance(requireContext()).logNoParamsEvent("open_timeline")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_timeline_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the third tab gets a computed label: the weekday name of the date two days from
        // now.
        requireView().findViewById<TabLayout>(R.id.dayTabLayout).getTabAt(2)?.text = Date().addDays(2).dayName()
        // Registered before the saved tab is restored, so that select() below reaches this
        // listener and loads that day's grid.
        requireView().findViewById<TabLayout>(R.id.dayTabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab == null) return
                // The day offset equals the tab position: position 1 gives the start of today plus
                // one day as an ISO string with isToday false, and only position 0 counts as
                // today.
                inflateFragment(Date().startOfDay().addDays(tab.position).toIsoString(), tab.position == 0)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })

        val state = uiModel.retrieveTabState("timeline")
        // A saved index above 0 is selected so the listener inflates it. For 0 or no saved state
        // that tab is already selected, and selecting it again would only count as a reselect, so
        // the grid is inflated directly here.
        if (state != null && state > 0){
            requireView().findViewById<TabLayout>(R.id.dayTabLayout).getTabAt(uiModel.retrieveTabState("timeline")!!)?.select()
        } else {
            val currentDateString = Date().startOfDay().addDays(requireView().findViewById<TabLayout>(R.id.dayTabLayout).selectedTabPosition).toIsoString()
            inflateFragment(currentDateString, requireView().findViewById<TabLayout>(R.id.dayTabLayout).selectedTabPosition == 0)
        }
    }

    override fun onStart() {
        super.onStart()
        // Region menus follow the country string resource: "australia" shows the region menu, and
        // "uk" shows the BBC and ITV region menus.
        uiModel.visibleContent.postValue(ActionBarState(
            title = resources.getString(R.string.timeline),
            menusState = MenuState(
                listNameVisible = true,
                true,
                true,
                regionMenuVisible = resources.getString(R.string.country) == "australia",
                bbcRegionMenuVisible = resources.getString(R.string.country) == "uk",
                itvRegionMenuVisible = resources.getString(R.string.country) == "uk",
                true,
                true,
                genreOrderVisible = true
            )
        ))
        uiModel.isLoading.postValue(true)
    }

    override fun onStop() {
        super.onStop()
        // Read back by onViewCreated when the view is created again.
        uiModel.saveTabState("timeline", requireView().findViewById<TabLayout>(R.id.dayTabLayout).selectedTabPosition)
    }

    private fun inflateFragment(currentDateString: String, isToday: Boolean) {
        // Replaces any grid already in the container, and allowing state loss keeps the commit
        // from throwing when it runs after state is saved.
        childFragmentManager.beginTransaction()
            .replace(R.id.gridTimelineContainer, TimelineFragment.getInstance(currentDateString, isToday))
            .commitAllowingStateLoss()
    }
}
