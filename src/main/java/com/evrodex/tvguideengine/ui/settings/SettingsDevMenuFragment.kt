/*
 * Sets up the developer preference screen and the action bar that goes with it.
 * onCreatePreferences inflates the XML and attaches click handlers to entries by key.
 * onViewCreated turns off nested scrolling on the preference list. onStart posts loading off and a
 * "Developer Menu" title with every menu hidden to the activity-scoped UiViewModel.
 */
package com.evrodex.tvguideengine.ui.settings

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.dialog.showPremiumCongratulatingDialog
import com.evrodex.tvguideengine.ui.prioritysupport.PrioritySupportActivity

/**
 * Preference screen built from dev_preferences. Its entries open the premium dialog and, for
 * premium users, the priority-support screen for manual checks.
 */
class SettingsDevMenuFragment : PreferenceFragmentCompat() {
    private val uiModel: UiViewModel by activityViewModels()
    /**
     * It is read at click time, so the premium status and support info are current when the
     * priority-support entry is tapped.
     */
    private val subViewModel: SubscriptionStatusViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is looked up by the preference library's own id. Any exception is ignored, so
        // the screen still shows with default scrolling.
        try {
            view.findViewById<RecyclerView>(androidx.preference.R.id.recycler_view).isNestedScrollingEnabled =
                false
        } catch (e: Exception) {
        }

    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.dev_preferences, rootKey)
        // A key that is absent from the XML gives null, and the listener is skipped. The cast
        // requires the host context to be MainActivity.
        findPreference<Preference>("premium_congrats")?.setOnPreferenceClickListener {
            (context as MainActivity).showPremiumCongratulatingDialog()
            // Returning true marks the click as handled.
            true
        }

        // For non-premium users the click does nothing but is still consumed. For premium users
        // supportInfo must already hold a value, or the !! throws.
        findPreference<Preference>("priority_support")?.setOnPreferenceClickListener {
            // Priority support stays a premium feature here, as in the drawer.
            if (subViewModel.isSubscribedToPremium) PrioritySupportActivity.startActivity(
                context as Activity,
                subViewModel.supportInfo.value!!
            )
            // The click is reported as handled on both branches.
            true
        }
    }

    /**
     * onStart runs every time the fragment becomes visible again, so coming back here restores
     * this title after another screen has changed it.
     */
    override fun onStart() {
        super.onStart()
        uiModel.isLoading.postValue(false)
        uiModel.visibleContent.postValue(
            ActionBarState(
                logo = null,
                title = "Developer Menu",
                menusState = MenuState(
                    searchMenuVisible = false,
                    sortMenuVisible = false,
                    providerMenusVisible = false,
                    regionMenuVisible = false,
                    bbcRegionMenuVisible = false,
                    itvRegionMenuVisible = false
                )
            )
        )
    }

}
