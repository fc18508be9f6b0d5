/*
 * Shows one channel's programmes for a single day as a vertical list. onCreate reads the channel,
 * a date string and a today flag from the arguments, and builds the observer that feeds the list.
 * onViewCreated asks the parent-scoped DetailsViewModel for that channel and day, binds the
 * observer to the view lifecycle, and installs an empty ShowAdapter. Each emission clears the
 * activity-wide loading flag. For today, shows that have already started are dropped. The
 * adapter's contents are then replaced, and an empty result becomes a single no-data marker.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ChannelDetailsFragment : Fragment() {

    private lateinit var channel: Channel
    private lateinit var dataObserver: Observer<List<Show>>
    private val uiModel: UiViewModel by activityViewModels()
    private val subViewModel: SubscriptionStatusViewModel by activityViewModels()
    private lateinit var dataModel: DetailsViewModel
    private lateinit var dateString: String
    private var isToday = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ViewModel is scoped to the parent fragment, so sibling fragments under the same
        // parent share one DetailsViewModel. requireParentFragment throws if this fragment is not
        // nested.
        dataModel = ViewModelProvider(requireParentFragment()).get(DetailsViewModel::class.java)

        // requireArguments throws when no bundle was set, and the cast fails unless "channel"
        // holds a Channel.
        channel = requireArguments().getSerializable("channel") as Channel
        // A missing date becomes an empty string, which is still passed to showList.
        dateString = arguments?.getString(KEY_ARGS_DATE, "") ?: ""
        isToday = arguments?.getBoolean(KEY_ARGS_TODAY) ?: false
        dataObserver = Observer {

            // The !! throws if isLoading has no value yet. Posting only when it is true avoids a
            // redundant update.
            if (uiModel.isLoading.value!!) {
                uiModel.isLoading.postValue(false)
            }

            // This is the current time in whole seconds, since startTimeStamp is compared against
            // it directly; for example, 1700000000999 ms becomes 1700000000.
            val currentTime = Date().time / 1000

            // The list is typed Any because it holds either Show items or the
            // ShowAdapter.KEY_NO_DATA marker.
            val dataList = arrayListOf<Any>()

            // For today only shows that have not started yet are listed
            if (isToday) {
                for (item in it) {
                    // The test is strictly greater, so a show starting in the current second is
                    // excluded.
                    if (item.startTimeStamp > currentTime) {
                        dataList.add(item)
                    }
                }
            } else dataList.addAll(it)

            if (dataList.isEmpty()) dataList.add(ShowAdapter.KEY_NO_DATA)

            // The cast relies on the ShowAdapter installed in onViewCreated. The whole list is
            // replaced on every emission.
            requireView().findViewById<RecyclerView>(R.id.showsRecyclerView).adapter
                    .run { (this as ShowAdapter).updateData(dataList) }
        }
    }


    private fun insertHeaderString(startTime: Long): String {


        val calendar = Calendar.getInstance()
        calendar.timeInMillis = startTime * 1000
        val timeString = calendar.time
        val simpleDate = SimpleDateFormat("MMM dd, yyyy", Locale.UK)

        val relativeTime = DateUtils.getRelativeTimeSpanString(
                timeString.time,
                System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS
        ).toString()

        val result = "$relativeTime, ${simpleDate.format(timeString)}"
        return result
    }

    companion object {
        /**
         * The bundle is expected to carry "channel", KEY_ARGS_DATE and KEY_ARGS_TODAY, which
         * onCreate reads.
         */
        fun getInstance(bundle: Bundle): ChannelDetailsFragment {
            val fragment = ChannelDetailsFragment()
            fragment.arguments = bundle
            return fragment
        }

        const val KEY_ARGS_DATE = "day_date_string"
        const val KEY_ARGS_TODAY = "is_today"
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val data = dataModel.showList(channel.name, dateString)
        // Observing with viewLifecycleOwner detaches the observer when the view is destroyed, so
        // requireView inside it does not run without a view.
        data.observe(viewLifecycleOwner, dataObserver)

        with(requireView().findViewById<RecyclerView>(R.id.showsRecyclerView)) {
            isNestedScrollingEnabled = false
            // The adapter starts empty, and rows arrive only through dataObserver.
            adapter = ShowAdapter(channel, arrayListOf(), dataModel, subViewModel)
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // The !! throws if the divider drawable cannot be loaded.
            ContextCompat.getDrawable(context, R.drawable.divider)!!.let {
                addItemDecoration(DivideItemDecoration(it))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The menu is hidden when this page starts, and the !! throws if isMenuVisible has no
        // value.
        if (uiModel.isMenuVisible.value!!) uiModel.isMenuVisible.postValue(false)
    }

    override fun onPause() {
        super.onPause()
    }

}
