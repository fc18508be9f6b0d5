/*
 * Builds the settings screen from the preferences XML and wires each entry to its dialog, theme
 * switch, navigation target or notification screen. onCreatePreferences runs first and inflates
 * the preferences, so onViewCreated can later find the "subscription" entry. onViewCreated then
 * keeps that entry's title, summary, icon and click action in line with the account status. The
 * three view models are activity-scoped, so loading, action bar, subscription and billing state
 * are shared with MainActivity and its other screens. onStart posts the action bar state each time
 * the screen starts.
 */
package com.evrodex.tvguideengine.ui.settings

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.evrodex.common.getFirebaseAnalytics
import com.evrodex.common.logNoParamsEvent
import com.evrodex.common.logSingleParamEvent
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.billing.AccountType
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus.AccountStatus
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.RingtoneHelper
import com.evrodex.tvguideengine.helper.dayString
import com.evrodex.tvguideengine.notification.NotificationHelper
import com.evrodex.tvguideengine.ui.common.BillingActionsViewModel
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.common.tabPosToName
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity
import java.util.Date

/**
 * Stored time-system value meaning 12-hour clock; the 24-hour case is written as a literal 24
 * below, and any stored value other than 12 is shown as 24-hour.
 */
private const val TIME_TWELVE_HOURS = 12

/**
 * Preference screen whose entries come from R.xml.preferences; findPreference can return null for
 * any key, so every use goes through a safe call.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Used here only to clear the loading flag and to set the action bar state.
     */
    private val uiModel: UiViewModel by activityViewModels()
    /**
     * Supplies the account status observed in onViewCreated, the active subscription's expiry and
     * the plan data passed to SubscriptionActivity.
     */
    internal val subViewModel: SubscriptionStatusViewModel by activityViewModels()
    internal val billingActionsViewModel: BillingActionsViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // findViewById returns null if the layout has no recycler_view, and setting the property
        // then throws; the catch swallows that so the screen still opens with default scrolling.
        try {
            // disable nested scrolling
            view.findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = false
        } catch (e: Exception) {
        }

        val subscriptionPref = findPreference<Preference>("subscription")
            // Bound to the view lifecycle, so it stops with the view. Every emission rewrites the
            // entry's title, summary and icon for the new status.
            subViewModel.accountStatus.observe(viewLifecycleOwner) { accountType ->
                accountType?.let {
                    // Set for any non-null status. For AccountType.Free the branch below runs
                    // later in the same callback and replaces this listener, so that order decides
                    // which action a click takes.
                    subscriptionPref?.setOnPreferenceClickListener {
                        billingActionsViewModel.openPlayStoreSubscriptionSettings()
                        (context as MainActivity).getFirebaseAnalytics().logNoParamsEvent("manage_subscriptions")
                        true
                    }
                }

                // Covers every AccountType case plus null. A Premium account is split further by
                // its AccountStatus.
                when (accountType) {
                    is AccountType.Premium ->
                        when (accountType.accountStatus) {
                            AccountStatus.Active -> {
                                subscriptionPref?.apply {
                                    title = "Manage my subscriptions"
                                    summary = "You are subscribed to premium"
                                    setIcon(R.drawable.ic_manage_subs)
                                }
                            }
                            // If there is no active subscription, the expiry falls back to 0, so
                            // dayString formats the epoch instant rather than failing.
                            AccountStatus.Cancelled -> {
                                subscriptionPref?.apply {
                                    title = "Restore subscription"
                                    summary =
                                            "Cancelled, valid until ${(Date(subViewModel.activeSubscription?.expiryTimeMillis  ?: 0)).dayString()}"
                                    setIcon(R.drawable.ic_restore_subscription)
                                }
                            }
                            // A free trial shows exactly the same title, summary and icon as an
                            // active subscription.
                            AccountStatus.FreeTrial -> {
                                subscriptionPref?.apply {
                                    title = "Manage my subscriptions"
                                    summary = "You are subscribed to premium"
                                    setIcon(R.drawable.ic_manage_subs)
                                }
                            }
                            // Hold and GracePeriod both lead the user to fix payment, and only the
                            // summary tells them apart.
                            AccountStatus.Hold -> {
                                subscriptionPref?.apply {
                                    title = "Fix payment method"
                                    summary = "Subscription on hold"
                                    setIcon(R.drawable.ic_alert_outline)
                                }
                            }
                            AccountStatus.GracePeriod -> {
                                subscriptionPref?.apply {
                                    title = "Fix payment method"
                                    summary = "Subscription in grace period"
                                    setIcon(R.drawable.ic_alert_outline)
                                }

                            }
                            AccountStatus.Expired -> {
                                subscriptionPref?.apply {
                                    title = "Manage subscriptions"
                                    summary = "Subscription expired"
                                    setIcon(R.drawable.ic_manage_subs)
                                }
                            }
                        }
                    AccountType.RemoveAds -> {
                        subscriptionPref?.apply {
                            title = "Manage my subscriptions"
                            summary = "You are subscribed to removeAds"
                            setIcon(R.drawable.ic_manage_subs)
                        }
                    }
                    // Free accounts get their own click listener, which replaces the Play Store
                    // one set above. It opens the plans screen instead.
                    AccountType.Free -> {
                        subscriptionPref?.apply {
                            title = "Subscribe to premium"
                            summary = "You have no active subscriptions"
                            setIcon(R.drawable.ic_premium_account_settings)
                            setOnPreferenceClickListener {
                                activity?.let {
                                    // Only when plan data has loaded: the data is serialised with
                                    // Gson and passed to SubscriptionActivity, then the analytics
                                    // event is logged. With no data the click does nothing, but it
                                    // still returns true, so the click counts as handled.
                                    if (subViewModel.subscriptionData.value != null) {
                                        SubscriptionActivity.startActivity(
                                                (this@SettingsFragment.context as Activity),
                                                Gson().toJson(subViewModel.subscriptionData.value!!)
                                        )
                                        (this@SettingsFragment.context as MainActivity).getFirebaseAnalytics().logSingleParamEvent(
                                                "consult_subscription_plans",
                                                "from_where",
                                                "drawer"
                                        )
                                    }
                                }

                                true
                            }


                        }
                    }
                    // With no status available, the entry is hidden.
                    null ->
                        subscriptionPref?.isVisible = false
                }
            }
    }

    /**
     * Runs before onViewCreated. Each listener below captures the preferences found here.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        val privacy = findPreference<Preference>("privacy")

        val enableNotifications = findPreference<SwitchPreferenceCompat>("enableNotifications")

        val manageNotifications = findPreference<Preference>("manageNotifications")

        val soundListPref = findPreference<ListPreference>("sound")

        val vibrationPref = findPreference<SwitchPreferenceCompat>("vibration")

        val homeTabPref = findPreference<Preference>("home_tab")

        val subscriptionPref = findPreference<Preference>("subscription")

        val subscribeCategory = findPreference<PreferenceCategory>("subscribeCategory")

        val darkModePref = findPreference<SwitchPreference>("enable_dark_mode")

        val autoThemePref = findPreference<CheckBoxPreference>("auto_theme")

        val devMenu = findPreference<Preference>("dev_menu")

        val timeFormat = findPreference<Preference>("time_format")

        // The dark mode switch is enabled only when auto theme exists and is unchecked. A missing
        // checkbox gives null == false, which is false, so the switch stays disabled.
        darkModePref?.isEnabled = autoThemePref?.isChecked == false

        timeFormat?.let {
            // The !! throws if the drawable cannot be loaded.
            val watchIcon = requireContext().getDrawable(R.drawable.ic_watch)!!
            watchIcon.setTint(
                    ContextCompat.getColor(requireContext(), R.color.colorButtonIdle)
            )
            it.icon = watchIcon
        }

        // check for default time format position
        var timeFormatPosition = 0
        // Maps the stored value to the dialog index: 12 gives index 0, anything else gives index
        // 1. The lambda captures this local and updates it, so the dialog reopens on the last
        // choice.
        if (MyPreferenceManager.retrieveTimeSystem(context) == TIME_TWELVE_HOURS) {
            timeFormat?.summary = "12 hour"
            timeFormatPosition = 0
        } else {
            timeFormat?.summary = "24 hour"
            timeFormatPosition = 1
        }

        // tabPosToName turns the stored tab position into the summary text.
        homeTabPref?.summary = tabPosToName(MyPreferenceManager.getHomeTabPos(requireContext()))

        // Preselects the stored tab. Choosing an item saves it at once, updates the summary and
        // dismisses the dialog. The toast notes that the change applies only after a restart.
        homeTabPref?.setOnPreferenceClickListener {
            MaterialAlertDialogBuilder(requireContext()).setTitle("Home Tab")
                    .setSingleChoiceItems(
                            R.array.home_tabs,
                            MyPreferenceManager.getHomeTabPos(requireContext())
                    ) { dialog, which ->
                        MyPreferenceManager.persistHomeTabPos(requireContext(), which)
                        // homeTabPref is smart-cast to non-null here, because the listener was set
                        // on it through a safe call.
                        homeTabPref.summary = tabPosToName(which)
                        dialog.dismiss()
                        Toast.makeText(requireContext(), "Change will apply on restart", Toast.LENGTH_SHORT).show()
                    }.show()
            true
        }

        timeFormat?.setOnPreferenceClickListener {
            MaterialAlertDialogBuilder(requireContext()).setTitle("Time Format")
                    .setSingleChoiceItems(
                            R.array.TimeFormatEntries,
                            timeFormatPosition
                    ) { dialog, position ->
                        timeFormatPosition = position
                        // Example: picking position 1 sets the summary to "24 hour", saves 24 and
                        // leaves timeFormatPosition at 1, so reopening preselects "24 hour".
                        // Position 0 saves 12.
                        when (position) {
                            0 -> {
                                timeFormat.summary = "12 hour"
                                MyPreferenceManager.persistTimeSystem(context, TIME_TWELVE_HOURS)
                            }
                            else -> {
                                timeFormat.summary = "24 hour"
                                MyPreferenceManager.persistTimeSystem(context, 24)
                            }
                        }
                        dialog.dismiss()
                    }.create().show()
            true
        }

        devMenu?.setOnPreferenceClickListener {
            findNavController().navigate(R.id.nav_settings_dev)
            true
        }

        // The checkbox toggles before its click listener runs, so isChecked already holds the new
        // state.
        autoThemePref?.setOnPreferenceClickListener {
            val isTicked = (it as CheckBoxPreference).isChecked
            if (isTicked) {
                // let system decide
                AppCompatDelegate.setDefaultNightMode(
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            // Below Android Q the night mode follows battery saver; from Q on it
                            // follows the system dark theme setting.
                            AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                        } else {
                            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                        }
                )
                // disable darkModePref
                darkModePref?.isEnabled = false
            } else {
                // let darkModePref decide if day or night
                AppCompatDelegate.setDefaultNightMode(
                        if (darkModePref?.isChecked == true) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
                )
                // With auto theme off, the mode follows the switch's current value and the switch
                // becomes usable again.
                darkModePref?.isEnabled = true
            }
            true
        }
        // newValue is the switch's state before it is saved. Returning true lets the switch store
        // it, and any value that is not a Boolean leaves the night mode unchanged.
        darkModePref?.setOnPreferenceChangeListener { preference, newValue ->
            if (newValue == true) {
                // night
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else if (newValue == false) {
                // day
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            true
        }

        // show the notification channel manager or the in-app notification settings

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, sound and vibration belong to notification channels. The in-app
            // toggles are hidden, and a single entry opens the system channel settings instead.
            enableNotifications?.isVisible = false
            manageNotifications?.isVisible = true
            soundListPref?.isVisible = false
            vibrationPref?.isVisible = false

            manageNotifications?.setOnPreferenceClickListener {
                NotificationHelper.openNotificationChannelManager(context)
                true
            }

        } else {
            // manageNotifications gets turned off
            enableNotifications?.isVisible = true
            // Before Android O there are no channels, so the in-app enable, sound and vibration
            // settings are shown.
            manageNotifications?.isVisible = false
            // soundListPref & vibrationPref get turned on
            soundListPref?.isVisible = true
            vibrationPref?.isVisible = true

            // ----- PREPARE SOUND LIST IN SETTINGS ------
            val map = RingtoneHelper.getNotificationSounds(context)
            // Reads the stored sound under the same "sound" key the list preference uses, falling
            // back to "default" when nothing is stored, so the summary matches the saved choice.
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val key = "sound"
            val defVal = "default"
            val currentValue = sharedPrefs?.getString(key, defVal)

            // The map from RingtoneHelper is expected to hold parallel "entries" and "values"
            // arrays. Labels and stored values are matched by index.
            soundListPref?.entries = map["entries"] as Array<CharSequence>?
            soundListPref?.entryValues = map["values"] as Array<CharSequence>?
            // index for summary
            val index = map["values"]?.indexOf(currentValue as CharSequence?)?.takeIf { it >= 0 }
            // The index is null when the map has no values array or the stored value is not among
            // them (such as the "default" fallback). In that case the first entry is used.
            soundListPref?.summary = map["entries"]?.get(index ?: 0)

            // Only the "sound" key is handled here. Returning false for any other key would reject
            // the change and keep the old value.
            soundListPref?.setOnPreferenceChangeListener { preference, newValue ->
                if (preference.key == "sound") {
                    // Finds the chosen value's position in "values" and shows the label at the
                    // same index in "entries".
                    val value = map["values"]?.indexOf(newValue)
                    val entryName = map["entries"]?.get(value ?: 0)
                    soundListPref.summary = entryName
                    // returning true persists the new value
                    true
                } else {
                    false
                }
            }

        }

        // Opens the privacy screen through the navigation graph action.
        privacy?.setOnPreferenceClickListener {
            findNavController().navigate(R.id.action_go_to_privacy)
            true
        }

        // postValue hands the update to the main thread, clearing any loading indicator left by
        // the previous screen.
        uiModel.isLoading.postValue(false)
    }

    /**
     * Runs on every start, including a return from another screen. It posts an action bar state
     * for "Settings" with visible set to false and all seven menu flags off.
     */
    override fun onStart() {
        super.onStart()
        uiModel.visibleContent.postValue(
            ActionBarState(
                    visible = false,
                title = "Settings",
                menusState = MenuState(false, false, false, false, false, false, false)
            )
        )
    }
}
