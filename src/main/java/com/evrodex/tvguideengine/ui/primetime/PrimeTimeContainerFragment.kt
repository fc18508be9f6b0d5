/*
 * Builds a three-tab pager of prime-time listings for today, tomorrow and the day after, with one
 * PrimeTimeFragment per day. Each page gets a date string derived from the current clock when the
 * view is built. The selected tab is saved in onStop and restored in onViewCreated through the
 * activity-scoped UiViewModel under the key "primetime", so it survives view recreation while the
 * activity lives. onStart publishes this screen's title and menu visibility to the same view
 * model.
 */
package com.evrodex.tvguideengine.ui.primetime

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager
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
import com.evrodex.tvguideengine.ui.common.MyPagerAdapter
import com.evrodex.tvguideengine.ui.common.UiViewModel
import java.util.Date

class PrimeTimeContainerFragment : Fragment() {

    /**
     * Activity-scoped, so the stored tab position outlives this fragment's view and is shared with
     * the child day pages.
     */
    private val uiModel: UiViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged in onCreate rather than onViewCreated, so a view rebuilt on return from the back
        // stack does not log the event again.
        FirebaseAnalytics.getInstance(requireContext()).logNoParamsEvent("open_primetime")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pages go through childFragmentManager, so the day fragments belong to this fragment and
        // are removed along with it.
        var adapter = MyPagerAdapter(childFragmentManager)

        //day tabs
        view.findViewById<TabLayout>(R.id.daysTabLayout).tabMode = TabLayout.MODE_FIXED

        // The date comes from "now" when the view is created, so a view rebuilt after midnight
        // shifts every page forward by one day.
        adapter.addPage("Today", PrimeTimeFragment.getInstance(Date().startOfDay().toIsoString()))

        adapter.addPage(
            "Tomorrow",
            PrimeTimeFragment.getInstance(
                Date().addDays(1).startOfDay().toIsoString()
            )
        )
        // Unlike the first two tabs, the third tab's title comes from dayName of the same date it
        // loads.
        adapter.addPage(
            Date().addDays(2).dayName(),
            PrimeTimeFragment.getInstance(
                Date().addDays(2).startOfDay().toIsoString()
            )
        )
        view.findViewById<ViewPager>(R.id.containerViewPager).adapter = adapter
        // setupWithViewPager builds the tabs from the pager adapter's page titles, so the three
        // pages above become three tabs.
        view.findViewById<TabLayout>(R.id.daysTabLayout)
            .setupWithViewPager(view.findViewById<ViewPager>(R.id.containerViewPager))

        // A stored position is selected only if it is below the tab count. For example, position 3
        // with tabs 0 to 2 is ignored and the default tab stays selected.
        if (uiModel.retrieveTabState("primetime") != null) {
            val pos = uiModel.retrieveTabState("primetime")!!

            if (pos < view.findViewById<TabLayout>(R.id.daysTabLayout).tabCount) {
                view.findViewById<TabLayout>(R.id.daysTabLayout).getTabAt(pos)?.select()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // postValue applies asynchronously on the main thread. The region menu shows only for the
        // "australia" country resource; the BBC and ITV region menus only for "uk".
        uiModel.visibleContent.postValue(
            ActionBarState(
                true,
                false,
                false,
                resources.getString(R.string.primetime),
                menusState = MenuState(
                    listNameVisible = true,
                    sortMenuVisible = true,
                    providerMenusVisible = true,
                    regionMenuVisible = resources.getString(R.string.country) == "australia",
                    bbcRegionMenuVisible = resources.getString(R.string.country) == "uk",
                    searchMenuVisible = true,
                    itvRegionMenuVisible = resources.getString(R.string.country) == "uk",
                    listMenusVisible = true,
                    genreOrderVisible = true
                )
            )
        )
    }

    override fun onStop() {
        // Saved before super.onStop while requireView still returns the view.
        uiModel.saveTabState("primetime", requireView().findViewById<TabLayout>(R.id.daysTabLayout).selectedTabPosition)
        super.onStop()
    }
}
