/*
 * Shows the prime-time channel list for one day, whose date string arrives in the arguments set by
 * getInstance. onCreate reads the date and builds the data observer. onViewCreated sets up the
 * RecyclerView and attaches that observer to PrimeTimeViewModel's live data for the date, and also
 * listens for shared refresh requests. The list's scroll state is saved in onStop to UiViewModel
 * under "primetime-<date>" and reapplied after each data delivery, so each day page keeps its own
 * position.
 */
package com.evrodex.tvguideengine.ui.primetime

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.genreorder.GenreSwipeAndDragHelper
import com.evrodex.tvguideengine.ui.livenow.ChannelAdapter
import com.evrodex.tvguideengine.ui.showdetails.DivideItemDecoration

class PrimeTimeFragment : Fragment() {

    companion object {
        /**
         * Used as both the argument key and the saved-state key for the page's date.
         */
        const val KEY_DATE = "date"

        fun getInstance(date: String): PrimeTimeFragment {
            val fragment = PrimeTimeFragment()

            val args = Bundle()
            // The bundle is attached before the put, but it is the same object, so the fragment
            // still sees the date.
            fragment.arguments = args
            args.putString(KEY_DATE, date)

            return fragment
        }
    }

    private val dataModel: PrimeTimeViewModel by viewModels()
    private val uiModel: UiViewModel by activityViewModels()
    private lateinit var dataObserver: Observer<ArrayList<Channel>?>
    /**
     * Set in onCreate from the arguments. After recreation it is set again from saved state in
     * onViewStateRestored.
     */
    private var date: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        date = arguments?.getString(KEY_DATE).orEmpty()

        // Built once per fragment instance but attached to each new view lifecycle. The
        // requireView calls inside rely on it only firing while the view exists.
        dataObserver = Observer { channels ->
            if (channels == null) {
                return@Observer
            }

            uiModel.isLoading.postValue(false)

            channels.let {
                // The channels are copied into an ArrayList<Any> because that is the list type
                // passed to updateData.
                val items = ArrayList<Any>()
                items.addAll(it)
                (requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).adapter as ChannelAdapter).updateData(items)
            }

            // Runs after every delivery, not only the first. A later refresh therefore also moves
            // the list back to the position saved at the last onStop.
            if (uiModel.retrieveViewState("primetime-$date") != null) {
                requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).layoutManager?.onRestoreInstanceState(uiModel.retrieveViewState("primetime-$date"))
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
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed.
        // LiveData redelivers its latest value to the new view, which refills the rebuilt list.
        dataModel.liveData(date).observe(viewLifecycleOwner, dataObserver)

        // The request is reset to null once handled so it runs only once. The reset is posted, so
        // every day page gets the request before it; the null then re-triggers this observer, and
        // the null check ends it.
        uiModel.requestDataRefresh.observe(viewLifecycleOwner) {
            if (it == null) {
                return@observe
            }

            // Reloads only this page's date.
            dataModel.updateData(date)
            uiModel.requestDataRefresh.postValue(null)
        }

        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).isNestedScrollingEnabled = false

        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        // The adapter starts with an empty list. PREVENT_WHEN_EMPTY holds back the RecyclerView's
        // own state restoration until items arrive.
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).adapter =
            ChannelAdapter(
                requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).context,
                ArrayList(),
                lifecycleScope
            )
                .apply { stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY }

        val dividerDrawable =
            ContextCompat.getDrawable(requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).context, R.drawable.divider)
        // The !! throws if the divider drawable cannot be loaded.
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).addItemDecoration(DivideItemDecoration(dividerDrawable!!))
        // Long-press drag reorders rows; ChannelAdapter.onViewMoved stores the order for SORT_DRAG.
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).let { ItemTouchHelper(GenreSwipeAndDragHelper(it.adapter as ChannelAdapter)).attachToRecyclerView(it) }
    }

    override fun onStart() {
        super.onStart()
        // Posted on every start, so the menu is shown again when this page becomes visible.
        uiModel.isMenuVisible.postValue(true)
    }

    override fun onStop() {
        // The key includes the date, so the three day pages do not overwrite each other's scroll
        // state.
        uiModel.saveViewState("primetime-$date", requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).layoutManager?.onSaveInstanceState())
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the date so onViewStateRestored can read it back after recreation.
        outState.putString(KEY_DATE, date)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DATE)) {
            // Overwrites the date only when saved state actually holds the key. Otherwise the
            // value read from the arguments stays.
            date = savedInstanceState.getString(KEY_DATE).orEmpty()
        }
    }
}
