/*
 * Shows the user's favorite shows in a vertical list with an empty-state icon and text, and sends
 * every row event from the adapter through one callback built in onCreate. That callback opens a
 * popup menu to remove a show or turn on, edit or turn off its recurring reminder, navigates to
 * the show's occurrences screen (sometimes after an interstitial ad), or opens the subscription
 * screen. onViewCreated hands the callback to the adapter and observes the view model's list and
 * its no-data flag. onStop stores the list's scroll state in the activity-scoped UiViewModel, and
 * the next list delivery restores it.
 */
package com.evrodex.tvguideengine.ui.favoriteshows

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.evrodex.common.INTER_AD_ACTION_COST_MEDIUM
import com.evrodex.common.logD
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.dialog.showPopupMenu
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity

class FavoriteShowsFragment : Fragment() {

    private val viewModel: FavoriteShowsViewModel by viewModels()
    private val uiViewModel: UiViewModel by activityViewModels()
    private val subViewModel: SubscriptionStatusViewModel by activityViewModels()
    /**
     * Looks the RecyclerView up on every access, so it only works while the fragment has a view:
     * requireView throws before onCreateView or after the view is destroyed. The cast relies on
     * onViewCreated having installed a FavoriteShowAdapter.
     */
    private val mAdapter: FavoriteShowAdapter
        get() = requireView().findViewById<RecyclerView>(R.id.favoriteShowsRecycler).adapter as FavoriteShowAdapter
    /**
     * Assigned in onCreate and read in onViewCreated when the adapter is built; onCreate runs
     * first, so the property is initialized by the time it is read.
     */
    private lateinit var eventPipelineCallback: (FavoriteShowsEvents) -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each menu and dialog action below captures the clicked event and works on the same
        // favShow object that the adapter's current list holds.
        eventPipelineCallback = { event ->
            when (event) {
                is FavoriteShowsEvents.OnMenuButtonClick -> {
                    showPopupMenu(
                        context = requireContext(), anchor = event.button,
                        menuRes = R.menu.menu_fav_show_popup,
                        listener = { item ->
                            when (item.itemId) {
                                R.id.action_remove_from_favorites -> {
                                    viewModel.handleEvent(
                                        FavoriteShowsEvents.OnRemoveShow(
                                            event.favShow
                                        )
                                    )
                                }
                                R.id.action_enable_recurring_reminder -> {
                                    showDialog(event, edit = false)
                                }
                                R.id.action_edit_recurring_reminder -> {
                                    showDialog(event = event, edit = true)
                                }
                                R.id.action_disable_recurring_reminder -> {
                                    // A result of -1 means the show is no longer in the current
                                    // list, so the row refresh is skipped; the view model still
                                    // receives the disable request.
                                    getPositionOnCurrentList(event.favShow.programmeId).let {
                                        if (it >= 0) {
                                            mAdapter.notifyItemChanged(it, false)
                                        }
                                    }
                                    viewModel.handleEvent(
                                        FavoriteShowsEvents.OnToggleRecurringReminder(
                                            enable = false,
                                            favShow = event.favShow
                                        )
                                    )
                                }
                            }
                            true
                        },
                        menuOps = {
                            it.findItem(R.id.action_enable_recurring_reminder).isVisible =
                                !event.favShow.reminder.isActive
                            it.findItem(R.id.action_disable_recurring_reminder).isVisible =
                                event.favShow.reminder.isActive
                            it.findItem(R.id.action_edit_recurring_reminder).isVisible =
                                event.favShow.reminder.isActive
                        }
                    )
                }

                is FavoriteShowsEvents.OnFavoriteShowClick -> {
                    // Both sync outcomes take the same path. With postponedAction set, a
                    // medium-cost ad is requested and navigation happens in its callback. If the
                    // safe-call chain yields null (no context, no interAdManager, or requestAd
                    // returning null), the elvis navigates at once.
                    RemoteConfigRepository.ensureSynchronized { repository -> if (repository.isSynchronized) {
                        if (RemoteConfigRepository.adConfig.interstitial.postponedAction) {
                            (context as MainActivity?)?.interAdManager?.requestAd(
                                INTER_AD_ACTION_COST_MEDIUM
                            ) {
                                clickAction(event)
                            } ?: clickAction(event)
                        } else clickAction(event)
                    } else {
                        if (RemoteConfigRepository.adConfig.interstitial.postponedAction) {
                            (context as MainActivity?)?.interAdManager?.requestAd(
                                INTER_AD_ACTION_COST_MEDIUM
                            ) {
                                clickAction(event)
                            } ?: clickAction(event)
                        } else clickAction(event)
                    } }

                }
                is FavoriteShowsEvents.OnRemoveShow, is FavoriteShowsEvents.OnToggleRecurringReminder, is FavoriteShowsEvents.OnSaveReminder -> {}

                is FavoriteShowsEvents.OnSubscribeButtonClick -> {
                    // Gson serializes the current subscription data to JSON for the subscription
                    // screen; when the LiveData holds no value, Gson writes the text "null".
                    SubscriptionActivity.startActivity(
                        requireActivity(),
                        Gson().toJson(subViewModel.subscriptionData.value),
                        null
                    )
                }
            }
        }
    }

    /**
     * Passes the show's programmeId, preview URL and title as navigation arguments to the
     * occurrences screen.
     */
    fun clickAction(event: FavoriteShowsEvents.OnFavoriteShowClick) {
        findNavController().navigate(
            FavoriteShowsFragmentDirections.actionFavShowsFragmentToShowOccFragment(
                programmeId = event.favShow.programmeId,
                showPicture = event.favShow.previewUrl, programmeTitle = event.favShow.title
            )
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_favorite_shows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The empty-state text and icon are only set here; the noData observer decides whether
        // they are visible.
        requireView().findViewById<TextView>(R.id.textView).text =
            getString(R.string.empty_favorite_shows)
        requireView().findViewById<ImageView>(R.id.iconView)
            .setImageResource(R.drawable.ic_favorite_border_32)
        requireView().findViewById<RecyclerView>(R.id.favoriteShowsRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            isNestedScrollingEnabled = false
            // The eventPipelineCallback assigned in onCreate is passed in here, so every adapter
            // event reaches the when block above.
            adapter = FavoriteShowAdapter(eventPipelineCallback)

        }

        // The premium flag is read once, at the point the LiveData is requested.
        viewModel.getFavoriteShowLiveData(subViewModel.isSubscribedToPremium)
            .observe(viewLifecycleOwner) { newList ->
                if (newList == null) {
                    // A null delivery changes nothing, so the loading indicator stays as it was.
                    return@observe
                }
                // Clears the activity-wide loading flag once a real list has arrived.
                uiViewModel.isLoading.postValue(false)
                logD(
                    "oldItem: ${mAdapter.currentList.mapNotNull { (it as? Content.MainContent)?.favoriteShow?.reminder?.isActive }}" +
                            " -> newItem: ${newList.mapNotNull { (it as? Content.MainContent)?.favoriteShow?.reminder?.isActive }}"
                )
                mAdapter.submitList(
                    newList
                )
                // Restore the scroll position saved in onStop, once
                if (uiViewModel.retrieveViewState("favorite-shows") != null) {
                    requireView().findViewById<RecyclerView>(R.id.favoriteShowsRecycler)
                        .let { recyclerView ->
                            recyclerView.layoutManager?.onRestoreInstanceState(uiViewModel.retrieveViewState("favorite-shows"))
                            // Clearing the stored state means later list updates keep the user's
                            // current scroll position instead of jumping back.
                            uiViewModel.saveViewState("favorite-shows", null)
                        }
                }
            }

        // When noData is true, the icon and text are shown and the list is removed from layout;
        // when it is false, the reverse happens.
        viewModel.noData.observe(viewLifecycleOwner) {
            requireView().findViewById<ImageView>(R.id.iconView).apply {
                visibility = if (it) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            requireView().findViewById<TextView>(R.id.textView).apply {
                visibility = if (it) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            requireView().findViewById<RecyclerView>(R.id.favoriteShowsRecycler).apply {
                visibility = if (it) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        }


    }

    /**
     * The edit flag goes unchanged to the dialog. onEnable gets the new reminder, refreshes the
     * row with payload true if the show is still listed, updates favShow in place and sends
     * OnSaveReminder.
     */
    private fun showDialog(event: FavoriteShowsEvents.OnMenuButtonClick, edit: Boolean) {
        RecurringReminderDialog.showDialog(
            programmeId = event.favShow.programmeId,
            fm = parentFragmentManager,
            edit = edit,
            onEnable = {
                getPositionOnCurrentList(event.favShow.programmeId).let {
                    if (it >= 0) {
                        mAdapter.notifyItemChanged(it, true)
                    }
                }
                viewModel.handleEvent(
                    FavoriteShowsEvents.OnSaveReminder(
                        event.favShow.apply {
                            // Inside apply the receiver is this, so it still names onEnable's
                            // argument, the new reminder; the change is made in place on the
                            // object the adapter's list holds.
                            reminder = it
                        }
                    )
                )
            }
        )
    }


    /**
     * Only MainContent rows are matched and the last match wins; -1 means no match. For example,
     * with [header, MainContent(A), MainContent(B)] and B's id, the result is 2.
     */
    private fun getPositionOnCurrentList(programmeId: String): Int {
        return mAdapter.currentList.indexOfLast { element ->
            element is Content.MainContent && element.favoriteShow.programmeId == programmeId
        }
    }

    override fun onStart() {
        super.onStart()
        // postValue applies the action bar state on a later main-thread pass; it sets the title
        // and hides all six menu groups while this screen is started.
        uiViewModel.visibleContent.postValue(
            ActionBarState(
                title = "Favorite Shows",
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

    override fun onStop() {
        super.onStop()
        // Saves the layout manager's state under "favorite-shows" so the next list delivery can
        // restore the position; when there is no layout manager, null is stored, which skips the
        // restore.
        uiViewModel.saveViewState(
            "favorite-shows",
            requireView().findViewById<RecyclerView>(R.id.favoriteShowsRecycler).layoutManager?.onSaveInstanceState()
        )
    }
}
