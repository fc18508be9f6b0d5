/*
 * Shows live listings as tabbed pages, one page for each key of the channel map that the screen's
 * LiveNowViewModel publishes. onViewCreated links the tab strip to the pager, creates the adapter,
 * and observes both the channel map and the activity-wide refresh request. A request of true
 * resets the saved tab and reloads the data, while false only re-emits the data already held. Each
 * accepted map rebuilds all pages and then reselects the tab position kept in UiViewModel, which
 * onStop writes.
 */
package com.evrodex.tvguideengine.ui.livenow

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrodex.common.logNoParamsEvent
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.ui.common.MyPagerAdapter
import com.evrodex.tvguideengine.ui.common.UiViewModel
import java.util.Locale
import java.util.SortedMap

class LiveContainerFragment : Fragment() {
    private val uiModel: UiViewModel by activityViewModels()
    private val dataModel: LiveNowViewModel by viewModels()
    /**
     * The adapter is held only by the ViewPager, so both the getter and the setter need a created
     * view; requireView throws before onCreateView or after the view is destroyed.
     */
    private var mAdapter: MyPagerAdapter?
        get() {
            return requireView().findViewById<ViewPager>(R.id.containerViewPager).adapter as MyPagerAdapter?
        }
        set(value) {
            requireView().findViewById<ViewPager>(R.id.containerViewPager).adapter = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAnalytics.getInstance(requireContext()).logNoParamsEvent("open_live_now")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup is skipped when the fragment is not attached to a context.
        if(context == null) {
            return
        }

        requireView().findViewById<TabLayout>(R.id.daysTabLayout)
                .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.containerViewPager))

        // The adapter is created here only when the pager has none, so the observer usually finds
        // one already in place.
        if (mAdapter == null) {
            Log.d(TAG, "view pager adapter initiated from onCreateView(...)")
            mAdapter = MyPagerAdapter(childFragmentManager)
        }

        // Both observers are tied to viewLifecycleOwner, so they are removed with the view and
        // added again for each new view.
        dataModel.channelList.observe(viewLifecycleOwner, observer)
        uiModel.requestDataRefresh.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            if (it) {
                Log.d(TAG, "requesting data refresh with new data")
                // A fresh load moves the remembered tab back to the first position before the data
                // is reloaded.
                uiModel.saveTabState("live", 0)
                dataModel.updateData()
            } else {
                Log.d(TAG, "requesting data refresh with already existing data")
                dataModel.triggerChannelObserver()
            }
            // Setting the request back to null makes later deliveries return early, so each
            // request runs only once, even when it is replayed to a new view.
            uiModel.requestDataRefresh.value = null
        })
    }

    /**
     * Rebuilds the pages from a channel map that is keyed by category; a null map is ignored.
     */
    private var observer = Observer<SortedMap<String, ArrayList<Channel>>?> {
        Log.d(TAG, "data observer triggered tabs: ${it?.values?.size ?: "null"}")
        // a set trigger skips one rebuild of the pages and is reset here
        if(it == null || dataModel.trigger){
            dataModel.trigger = false
            return@Observer
        }
        // An empty map (a failed load) makes no page that could end the loading state, so it ends
        // here.
        if (it.isEmpty()) uiModel.isLoading.postValue(false)
        if (mAdapter == null) {
            Log.d(TAG, "view pager adapter initiated from observer")
            mAdapter = MyPagerAdapter(childFragmentManager)
        }
        // All pages are dropped and added again in the map's key order, so a map with keys
        // "childrens" and "news" gives tabs "Children" and "news".
        mAdapter?.clear()
        it.keys.forEach { title ->
            val tabTitle = when (title.toLowerCase(Locale.ROOT)) {
                "childrens" -> "Children"
                "current_affairs" -> "Current affairs"
                else -> title
            }
            // The page receives the raw key rather than the display title, so it can look up its
            // own entry in the map.
            mAdapter!!.addPage(tabTitle, LiveShowsFragment.getInstance(title))
        }
        mAdapter!!.notifyDataSetChanged()

        // A saved position is restored only when it is below the new tab count; for example, a
        // saved 5 with 3 tabs leaves the default selection. A saved -1 passes this check, but
        // getTabAt returns null for it, so nothing is selected.
        if (uiModel.retrieveTabState("live") != null) {
            val pos = uiModel.retrieveTabState("live")!!
            if (pos < requireView().findViewById<TabLayout>(R.id.daysTabLayout).tabCount) {
                requireView().findViewById<TabLayout>(R.id.daysTabLayout).getTabAt(pos)?.select()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The region menus depend on the country string: "uk" shows the BBC and ITV region menus,
        // "australia" shows the general region menu, and any other value shows none of them.
        uiModel.visibleContent.postValue(ActionBarState(
                true,
                false,
                false,
                resources.getString(R.string.live_now),
                menusState = MenuState(
                        true,
                        true,
                        true,
                        bbcRegionMenuVisible = resources.getString(R.string.country) == "uk",
                        itvRegionMenuVisible = resources.getString(R.string.country) == "uk",
                        regionMenuVisible = resources.getString(R.string.country) == "australia",
                        searchMenuVisible = true,
                        listMenusVisible = true,
                        genreOrderVisible = true,
                        includeRadiosVisible = true
                )
        ))
    }

    override fun onStop() {
        super.onStop()
        // The stored position is what the observer restores on the next map emission.
        uiModel.saveTabState("live", requireView().findViewById<TabLayout>(R.id.daysTabLayout).selectedTabPosition)
    }

    companion object {
        const val TAG = "LiveContainerFragment"
    }
}
