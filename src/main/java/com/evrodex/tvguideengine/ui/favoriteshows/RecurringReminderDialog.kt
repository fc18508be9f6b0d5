/*
 * Sets up a recurring reminder for one programme: which channels to watch, whether repeats count,
 * and how long before airing to remind. RecurringReminderViewModel supplies the title, channel
 * list, current choices and a loading, presenting or error state, and the observers in
 * onViewCreated push these into the views. Channel checkboxes feed a shared set of selected
 * channel names, which the adapter edits and which gates the Enable button. On Enable, the choices
 * become a RecurringReminder, passed either to a callback from the caller or, when none is held,
 * to the activity-scoped FavoriteShowsViewModel. Instances should come from showDialog or
 * newInstance, because only they fill the arguments that hold the programme id.
 */
package com.evrodex.tvguideengine.ui.favoriteshows

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow
import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow.RecurringReminder
import com.evrodex.tvguideengine.helper.getPriorToSpinnerPosition
import com.evrodex.tvguideengine.helper.getSpinnerPositionToPrior
import com.evrodex.tvguideengine.ui.favoriteshows.RecurringReminderViewModel.UiState

class RecurringReminderDialog : DialogFragment() {

    /**
     * Scoped to this fragment. It is a separate instance from favoriteShowsViewModel below, which
     * is shared with the host activity.
     */
    private val viewModel: RecurringReminderViewModel by viewModels()

    private val programmeId: String by lazy {
        // Read on first use. The !! throws if the arguments lack this key, so the dialog must be
        // created through newInstance or showDialog.
        requireArguments().getString(KEY_PROGRAMME_ID)!!
    }

    private val edit: Boolean by lazy {
        // Picks the Save/Discard labels over Enable/Dismiss. A missing key counts as a new
        // reminder.
        requireArguments().getBoolean(KEY_EDIT_EXISTENT, false)
    }

    /**
     * Holds the names of the checked channels. The adapter edits this set in place and then
     * assigns it back, because LiveData notifies observers only when a value is set. Each
     * notification re-checks whether Enable can be clicked.
     */
    private val selectedChannels = MutableLiveData<MutableSet<String>>(mutableSetOf())

    /**
     * Looked up again on every access, so it works only while the view exists; requireView throws
     * after the view is destroyed.
     */
    private val channelAdapter: ChannelAdapter
        get() = requireView().findViewById<RecyclerView>(R.id.channelChoiceRecyclerView)
            .adapter as ChannelAdapter


    /**
     * This is held only in memory and is never put in the arguments. A dialog that the system
     * re-creates has it null, and Enable then saves the reminder through favoriteShowsViewModel.
     */
    private var onEnable: ((RecurringReminder) -> Unit)? = null
    /**
     * Scoped to the activity, so the save event reaches the instance shared with anything else in
     * the host activity that requests it.
     */
    private val favoriteShowsViewModel: FavoriteShowsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_recurring_reminder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the labels differ between editing and creating; both buttons behave the same in
        // either mode.
        if (edit) {
            requireView().findViewById<Button>(R.id.enableButton).text =
                "Save"

            requireView().findViewById<Button>(R.id.dismissButton).text =
                "Discard"
        } else {
            requireView().findViewById<Button>(R.id.enableButton).text =
                "Enable"

            requireView().findViewById<Button>(R.id.dismissButton).text =
                "Dismiss"
        }

        // Builds the reminder from what the views show now: the switch, a copy of the selected
        // set, and the spinner position turned into a prior by getSpinnerPositionToPrior. When no
        // callback is held, the reminder is wrapped in a FavoriteShow that carries only the
        // programme id and is sent as OnSaveReminder. scheduledShows starts empty.
        requireView().findViewById<Button>(R.id.enableButton).setOnClickListener {
            (onEnable ?: { reminder: RecurringReminder ->
                favoriteShowsViewModel.handleEvent(
                    FavoriteShowsEvents.OnSaveReminder(FavoriteShow(programmeId, "", "", null, reminder))
                )
            }).invoke(
                RecurringReminder(
                    isActive = true,
                    remindForRepeats = requireView().findViewById<Switch>(R.id.includeRepeatsSwitch).isChecked,
                    remindForChannels = selectedChannels.value!!.toMutableList(),
                    scheduledShows = mutableListOf(),
                    prior = getSpinnerPositionToPrior(
                        requireView().findViewById<Spinner>(R.id.remindBeforeSpinner).selectedItemPosition
                    )
                )
            )
            // The dialog closes right after the reminder is handed off, whichever path received
            // it.
            dismiss()
        }

        requireView().findViewById<Button>(R.id.dismissButton).setOnClickListener {
            dismiss()
        }

        // The adapter is attached once here, and channelAdapter finds it through this RecyclerView
        // afterwards.
        requireView().findViewById<RecyclerView>(R.id.channelChoiceRecyclerView).apply {
            layoutManager =
                LinearLayoutManager(
                    requireContext(),
                    RecyclerView.VERTICAL,
                    false
                )
            adapter = ChannelAdapter()
        }

        // Each info update replaces the selection with a fresh copy before submitting the list, so
        // rows bound for the new list read the new choices. getPriorToSpinnerPosition turns the
        // stored prior into a spinner position, while Enable maps in the other direction.
        viewModel.infoLiveData.observe(viewLifecycleOwner) {
            selectedChannels.value = it.selectedChannels.toMutableSet()
            channelAdapter.submitList(it.channels)
            requireView().findViewById<TextView>(R.id.recurringTitle).text =
                it.title
            requireView().findViewById<Switch>(R.id.includeRepeatsSwitch).isChecked =
                it.includeRepeats
            requireView().findViewById<Spinner>(R.id.remindBeforeSpinner).setSelection(
                getPriorToSpinnerPosition(it.prior)
            )
        }

        // Enable stays disabled while no channel is checked. This includes the time before any
        // info arrives, because the set starts empty.
        selectedChannels.observe(viewLifecycleOwner) {
            requireView().findViewById<Button>(R.id.enableButton).isEnabled = it.isNotEmpty()
        }

        // Each state shows one group of views: Loading shows only the progress bar, Error shows
        // only the error text, and Presenting shows the form. Any other value leaves visibility as
        // it was.
        viewModel.uiState.observe(viewLifecycleOwner) {
            if (it == UiState.Loading) {
                requireView().findViewById<ImageView>(R.id.titleIcon).visibility =
                    View.GONE
                requireView().findViewById<Spinner>(R.id.remindBeforeSpinner).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.divider2).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.divider3).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.divider4).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.divider5).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.recurringTitle).visibility =
                    View.GONE
                requireView().findViewById<Switch>(R.id.includeRepeatsSwitch).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.recurringRecyclerHeader).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.channelChoiceRecyclerView).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.enableButton).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.dismissButton).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.errorTextMessage).visibility =
                    View.GONE
                requireView().findViewById<ProgressBar>(R.id.recurringProgress).visibility =
                    View.VISIBLE
            } else if (it == UiState.Presenting) {
                requireView().findViewById<ImageView>(R.id.titleIcon).visibility =
                    View.VISIBLE
                requireView().findViewById<Spinner>(R.id.remindBeforeSpinner).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.divider2).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.divider3).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.divider4).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.divider5).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.recurringTitle).visibility =
                    View.VISIBLE
                requireView().findViewById<Switch>(R.id.includeRepeatsSwitch).visibility =
                    View.VISIBLE
                // recurringRecyclerHeader stays hidden even in the presenting state.
                requireView().findViewById<TextView>(R.id.recurringRecyclerHeader).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.channelChoiceRecyclerView).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(R.id.enableButton).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(R.id.dismissButton).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.errorTextMessage).visibility =
                    View.GONE
                requireView().findViewById<ProgressBar>(R.id.recurringProgress).visibility =
                    View.GONE
            } else if (it == UiState.Error) {
                requireView().findViewById<ImageView>(R.id.titleIcon).visibility =
                    View.GONE
                requireView().findViewById<Spinner>(R.id.remindBeforeSpinner).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.divider2).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.divider3).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.divider4).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.divider5).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.recurringTitle).visibility =
                    View.GONE
                requireView().findViewById<Switch>(R.id.includeRepeatsSwitch).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.recurringRecyclerHeader).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.channelChoiceRecyclerView).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.enableButton).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.dismissButton).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.errorTextMessage).visibility =
                    View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.recurringProgress).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Adds nothing to the default dialog; the content comes from onCreateView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onResume() {
        // Stretch the dialog window to full width
        if (dialog!!.window != null) {
            // dialog!! throws if this fragment is shown without a dialog. The layout is set before
            // super.onResume runs.
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        super.onResume()
    }

    /**
     * Inner so that rows can read and edit selectedChannels. Listeners are attached once per
     * holder and look up the channel by absoluteAdapterPosition when the event happens, because a
     * recycled holder is rebound to other positions.
     */
    private inner class ChannelAdapter
        : ListAdapter<String, ChannelAdapter.ChannelViewHolder>(ChannelItemDiffUtil()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
            return ChannelViewHolder(parent). apply {
                itemView.findViewById<TextView>(R.id.channelTitle).setOnClickListener {
                    // Tapping the title toggles the box, which fires the checked listener below,
                    // so both kinds of tap edit the selection the same way.
                    itemView.findViewById<CheckBox>(R.id.channelCheckBox).toggle()
                }
                itemView.findViewById<CheckBox>(R.id.channelCheckBox).setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) selectedChannels.value = selectedChannels.value?.apply {
                        add(currentList[absoluteAdapterPosition])
                    }
                    else selectedChannels.value = selectedChannels.value?.apply {
                        remove(currentList[absoluteAdapterPosition])
                    }
                }
            }
        }

        override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
            val channelName = currentList[position]
            holder.itemView.apply {
                findViewById<TextView>(R.id.channelTitle).text = channelName
                findViewById<CheckBox>(R.id.channelCheckBox).apply {
                    // Setting isChecked can fire the listener added in onCreateViewHolder. The
                    // value written matches whether the set holds this channel, so the add or
                    // remove it triggers leaves the set's contents unchanged.
                    isChecked = selectedChannels.value?.contains(channelName) ?: false
                }
            }
        }

        private inner class ChannelViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater
            .from(parent.context).inflate(R.layout.view_holder_rec_dialog, parent, false))
    }

    /**
     * Items are plain channel names, so equal names mean the same item and there is nothing more
     * to compare. Checkbox state is not part of the diff.
     */
    private class ChannelItemDiffUtil : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: String, newItem: String): Boolean =
            true
    }

    companion object {

        /**
         * Private, because only showDialog uses it, to find and replace an earlier instance.
         */
        private const val FRAGMENT_TAG = "recurring_dialog_fragment"
        const val KEY_PROGRAMME_ID = "programme_id"
        const val KEY_EDIT_EXISTENT = "edit"

        @JvmStatic
        fun newInstance(programmeId: String, edit: Boolean): RecurringReminderDialog {
            // The caller's onEnable cannot go into the bundle, so showDialog sets it on the
            // instance afterwards.
            return RecurringReminderDialog().apply {
                arguments = bundleOf(
                    KEY_PROGRAMME_ID to programmeId,
                    KEY_EDIT_EXISTENT to edit
                )
            }
        }

        fun showDialog(
            programmeId: String,
            fm: FragmentManager,
            edit: Boolean,
            onEnable: ((RecurringReminder) -> Unit)? = null
        ) {
            // One transaction removes any dialog already shown under FRAGMENT_TAG, adds the new
            // one, and is put on the back stack; show commits it. Popping that entry reverses both
            // the add and the removal.
            fm.beginTransaction().let { transaction ->
                fm.findFragmentByTag(FRAGMENT_TAG)?.let {
                    transaction.remove(it)
                }
                transaction.addToBackStack(null)

                newInstance(programmeId, edit).also {
                    it.onEnable = onEnable
                }.show(transaction, FRAGMENT_TAG)
            }
        }
    }

}
