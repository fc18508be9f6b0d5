/*
 * Hosts the reminders screen. It sets up the RecyclerView with a ReminderAdapter and, while
 * started, pushes each emission of RemindersViewModel.reminders into that adapter. A non-empty
 * list appears as reminder rows, and an empty one as a single placeholder row. The action bar
 * state and loading flag go to the activity-scoped UiViewModel, where other screens sharing it can
 * read them. Observation starts in onStart and is removed in onStop, so each start/stop cycle
 * holds one observer.
 */
package com.evrodex.tvguideengine.ui.reminders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrodex.common.logNoParamsEvent
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.showdetails.DivideItemDecoration

class RemindersFragment: Fragment() {

    companion object{
        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun getInstance(): RemindersFragment {
            return RemindersFragment().also {
                it.arguments = Bundle()
            }
        }
    }

    /**
     * uiModel is shared with the host activity, while dataModel belongs to this fragment alone.
     */
    private val uiModel:  UiViewModel by activityViewModels()
    private val dataModel : RemindersViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged once per fragment creation, not on each start.
        FirebaseAnalytics.getInstance(requireContext()).logNoParamsEvent("open_reminders")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_reminder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.remindersRecyclerView).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.remindersRecyclerView).also {

            it.adapter = ReminderAdapter(dataModel, it.findNavController())
            it.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
            // The non-null assertion throws if the divider drawable cannot be loaded.
            it.addItemDecoration(DivideItemDecoration(ContextCompat.getDrawable(it.context, R.drawable.divider)!!))
        }
    }

    override fun onStart() {
        super.onStart()
        // Sets the action bar using the reminders string as its title.
        uiModel.visibleContent.postValue(ActionBarState(true, false, true, resources.getString(R.string.reminders)))
        // The fragment itself is the lifecycle owner here, and onStop removes the observer, so a
        // restart does not add a second one.
        dataModel.reminders.observe(this){ showList ->
            if (context != null && showList != null){
                // Loading is cleared for every non-null emission, including an empty list.
                uiModel.isLoading.postValue(false)
                if(showList.isNotEmpty()){
                    (requireView().findViewById<RecyclerView>(R.id.remindersRecyclerView).adapter as ReminderAdapter).also {
                        // Copied into a new ArrayList because updateData replaces its contents
                        // from an ArrayList<Any>.
                        it.updateData(ArrayList(showList))
                    }
                    // Returning here keeps a non-empty list from being overwritten by the
                    // placeholder below.
                    return@observe
                }

                (requireView().findViewById<RecyclerView>(R.id.remindersRecyclerView).adapter as ReminderAdapter).also {
                    // The string is not a DBShow, so the adapter turns it into one no-data row.
                    it.updateData(arrayListOf("no_content"))
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the observe call in onStart.
        dataModel.reminders.removeObservers(this)
    }
}
