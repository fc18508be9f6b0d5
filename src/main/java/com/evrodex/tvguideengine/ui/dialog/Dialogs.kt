/*
 * Builds and shows the app's dialogs, popup menus and snackbars as top-level and activity
 * extension functions. Two module-level slots, myListsDialog and newListDialog, each hold the one
 * live copy of a list dialog. Each slot is set on creation, cleared by the dialog's dismiss
 * listener, and also dismissed and cleared on the activity's ON_DESTROY, so repeat calls reshow
 * the existing dialog instead of stacking copies. The My Lists dialog can open the New List
 * dialog, and both send non-premium users to SubscriptionActivity with the subscription data
 * serialized by Gson. The one-time prompts (dark theme, onboarding, recurring reminders) record in
 * MyPreferenceManager that they were shown.
 */
package com.evrodex.tvguideengine.ui.dialog

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.evrodex.common.getFirebaseAnalytics
import com.evrodex.common.logEvent
import com.evrodex.common.logNoParamsEvent
import com.evrodex.common.logSimpleEvent
import com.evrodex.common.logSingleParamEvent
import com.evrodex.onboardingdialog.OnboardingDialog
import com.evrodex.onboardingdialog.builder.SingleChoiceBuilder
import com.evrodex.onboardingdialog.model.InterfaceData
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus
import com.evrodex.tvguideengine.data.customlists.ListDBRepository
import com.evrodex.tvguideengine.data.dbmodel.DBList
import com.evrodex.tvguideengine.data.dbmodel.DBShow
import com.evrodex.tvguideengine.helper.dayString
import com.evrodex.tvguideengine.helper.defaultSystemTheme
import com.evrodex.tvguideengine.helper.getTimeIntervalString
import com.evrodex.tvguideengine.helper.getTimeString
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.notification.NotificationHelper
import com.evrodex.tvguideengine.ui.customlists.ListActivity
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity
import com.evrodex.twicedialog.dialog.TwiceRateDialog
import java.util.Date

/**
 * Holds the one "My Lists" dialog. It is set when the dialog is built and cleared in its dismiss
 * listener, so repeat calls reuse it instead of stacking copies. It is also dismissed and cleared
 * when its activity is destroyed, so a recreated activity builds its own.
 */
@Volatile
private var myListsDialog: AlertDialog? = null

/**
 * Same single-instance rule as myListsDialog, for the New List dialog.
 */
@Volatile
private var newListDialog: AlertDialog? = null

/**
 * Runs only while the dark-theme-shown flag is unset. The dialog appears only when the stored mode
 * is MODE_NIGHT_YES, but the flag is marked in either case, so a user who starts in light or auto
 * mode never sees it later.
 */
fun showDarkThemeDialog(context: Context?) {
    if (context != null &&
        !MyPreferenceManager.darkThemeDialogShown(context.applicationContext)
    ) {
        if (MyPreferenceManager.getDarkModePref(context.applicationContext) == AppCompatDelegate.MODE_NIGHT_YES) {
            MaterialAlertDialogBuilder(context)
                .setTitle("Dark Theme")
                .setMessage("Like the dark theme? You can switch back to the light theme any time from settings or you can let the system manage when to switch for you.")
                .setPositiveButton("Keep It") { di, _ -> di.dismiss() }
                .setNegativeButton(
                    "Switch"
                ) { di, _ ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    // Setting the default night mode applies it now; persisting it keeps the
                    // choice across restarts, because the stored pref is what this function and
                    // later launches read.
                    MyPreferenceManager.persistDarkModePref(
                        context.applicationContext,
                        AppCompatDelegate.MODE_NIGHT_NO
                    )
                    di.dismiss()
                }
                .setNeutralButton("Auto") { di, _ ->
                    AppCompatDelegate.setDefaultNightMode(defaultSystemTheme())
                    // Auto stores whatever defaultSystemTheme() returns, both for applying now and
                    // for later reads.
                    MyPreferenceManager.persistDarkModePref(
                        context.applicationContext,
                        defaultSystemTheme()
                    )
                    di.dismiss()
                }
                .show()
                .setCanceledOnTouchOutside(false)
        }
        MyPreferenceManager.markDarkThemeDialogAsShown(context.applicationContext)
    }
}


/**
 * Shows the create-list dialog, or reshows the live one. The positive button is given a null
 * listener and its real click handler is attached after show(), because getButton returns null
 * before the dialog is shown and a builder listener would close the dialog even on invalid input.
 */
fun showAddListDialog(context: Context?) {
    if (context == null) return
    // When an instance is held, the context passed this time is ignored, so the dialog stays tied
    // to the activity that built it.
    if (newListDialog != null) {
        if (!newListDialog!!.isShowing) {
            newListDialog!!.show()
        }
        return
    }
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_create_list, null)
    val listName: EditText = view.findViewById(R.id.listNameEditText)
    newListDialog = MaterialAlertDialogBuilder(context)
        .setTitle("New List")
        .setView(view)
        .setPositiveButton("Create", null)
        .setNeutralButton("Cancel")
        { di: DialogInterface, _: Int -> di.dismiss() }
        .setOnDismissListener {
            newListDialog = null
        }
        .show()
    (context as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            newListDialog?.dismiss()
            newListDialog = null
        }
    })
    newListDialog?.apply {
        getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { clickView: View? ->
            if (listName.text.toString().trim() == "") {
                Toast.makeText(context, "List name can't be empty", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val db = AppDatabase.getDatabase(context).listDao()
            // Uniqueness is checked through a LiveData query. Its observer acts on the first
            // non-null result and then removes itself, so later emissions, such as the one caused
            // by the insert, don't run it again.
            val data = db.loadAllByNames(listName.text.toString().trim())
            data.observe(context as LifecycleOwner) { dbLists ->
                if (dbLists != null) {
                    if (dbLists.isEmpty()) {
                        val lastUpdated = System.currentTimeMillis()
                        // The id joins the trimmed name and the creation time in milliseconds; for
                        // example, name "Sports" at 1234 ms gives "Sports-1234".
                        val id = listName.text.toString().trim() + "-" + lastUpdated
                        // The new list starts with no channels, and its lastUpdated equals the
                        // timestamp inside its id.
                        val list = DBList(id, listName.text.toString().trim(), lastUpdated, ArrayList())
                        ListDBRepository.getInstance().addList(list)
                        newListDialog?.dismiss()
                        ListActivity.startActivity(context as AppCompatActivity, list)
                        (view.context as MainActivity).getFirebaseAnalytics().logSimpleEvent(
                            "create_new_channel_list",
                            "Create List"
                        )
                    } else {
                        //Another list exists with same title
                        Toast.makeText(
                            context,
                            "Another list already has this name",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Runs for both the created and the duplicate case, so each later click on
                    // Create starts a fresh query and observer.
                    data.removeObservers(context as LifecycleOwner)
                }
            }
        }
    }
}


/**
 * Shows the My Lists dialog for this activity. The open event is logged before the reuse check, so
 * reshows are counted too. Every path that changes the applied list also posts a data refresh and
 * invalidates the options menu, so the shown data and the toolbar follow the change.
 */
fun MainActivity.showMyListsDialog(){
    FirebaseAnalytics.getInstance(this).logNoParamsEvent("open_lists_dialog")
    if (myListsDialog != null) {
        if (!myListsDialog!!.isShowing) {
            myListsDialog!!.show()
        }
        return
    }
    val manageListsView =  ManageListsView(this)
    manageListsView.setOnItemClickListener  { item: DBList ->
        if (item.id == ManageListsView.ID_DEFAULT_LIST) {
            MyPreferenceManager.clearAppliedList(this)
            Toast.makeText(this, "All channels", Toast.LENGTH_LONG).show()
            myListsDialog?.dismiss()
            uiViewModel.requestDataRefresh.postValue(true)
            invalidateOptionsMenu()
        } else {
            if (subscriptionStateViewModel.isSubscribedToPremium){
                // A list with no channel names is not applied; the dialog stays open and only a
                // hint is shown.
                if (item.channelNames.isNotEmpty()) {
                    MyPreferenceManager.applyList(this, item)
                    Toast.makeText(this, "List applied", Toast.LENGTH_LONG).show()
                    myListsDialog?.dismiss()
                    uiViewModel.requestDataRefresh.postValue(true)
                    invalidateOptionsMenu()
                    (manageListsView.context as MainActivity).getFirebaseAnalytics().logSimpleEvent(
                        "apply_channel_list",
                        "Apply list"
                    )
                } else {
                    Toast.makeText(this, "List has no channels, add channels before applying it", Toast.LENGTH_LONG)
                        .show()
                }
            } else {
                // Non-premium users go to the subscription screen with the current subscription
                // data as JSON. If that data is still null, the click does nothing.
                val data = subscriptionStateViewModel.subscriptionData.value
                if (data != null) {
                    SubscriptionActivity.startActivity(this, Gson().toJson(data), SubscriptionActivity.REJECTED_TYPE_APPLY_LIST)
                    getFirebaseAnalytics().logSingleParamEvent("consult_subscription_plans","from_where","apply_list")
                }
            }

        }
    }
    // When the view asks for a refresh, the applied list is cleared and the same refresh steps run
    // as for the default entry.
    manageListsView.setOnRequireRefreshListener {
        MyPreferenceManager.clearAppliedList(this)
        invalidateOptionsMenu()
        uiViewModel.requestDataRefresh.postValue(true)
    }
    val db = AppDatabase.getDatabase(this).listDao()
    val data = db.all
    // The observer is bound to the activity and pushes a fresh ArrayList copy to the view on every
    // change while the dialog exists. The dismiss listener removes it, so a closed dialog's view
    // gets no more updates.
    data.observe(
        this
    ) { dbLists ->
        if (dbLists != null) manageListsView.updateData(
            ArrayList(
                dbLists
            )
        )
    }
    // Both buttons close this dialog, which clears the slot and removes the observer. New List
    // then opens the add-list dialog, or the subscription screen for non-premium users.
    myListsDialog = MaterialAlertDialogBuilder(this)
        .setTitle("My Lists")
        .setNeutralButton("Cancel",null)
        .setPositiveButton("New List"){_,_ ->
            if (subscriptionStateViewModel.isSubscribedToPremium) {
                showAddListDialog(this)
            } else {
                val subscriptionData = subscriptionStateViewModel.subscriptionData.value
                if (subscriptionData != null) {
                    SubscriptionActivity.startActivity(this, Gson().toJson(subscriptionData), SubscriptionActivity.REJECTED_TYPE_NEW_LIST)
                    getFirebaseAnalytics().logSingleParamEvent("consult_subscription_plans","from_where","create_new_list")
                }
            }
        }
        .setOnDismissListener {
            data.removeObservers(this)
            myListsDialog = null
        }
        .setView(manageListsView)
        .create()
    // On destroy, the dialog is dismissed and the slot cleared, so the next call builds a dialog
    // for the new activity.
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            myListsDialog?.dismiss()
            myListsDialog = null
        }
    })

    myListsDialog?.show()
}


/**
 * Reports the choice through onAction: true for Delete, false for Cancel. Closing with back or an
 * outside touch calls neither.
 */
fun showListRemoveConfirmation(context: Context?, onAction: (Boolean) -> Unit) {
    if (context == null) return
    MaterialAlertDialogBuilder(context)
        .setTitle("Delete list")
        .setMessage("Are you sure you want to delete this list?")
        .setPositiveButton("Delete") { _, _ -> onAction(true) }
        .setNeutralButton("Cancel") { _, _ -> onAction(false) }
        .create()
        .show()
}

/**
 * Save passes true and Discard passes false; the caller supplies the title, and there is no
 * message. Cancelling with back or an outside touch calls neither.
 */
fun showListDiscardConfirmation(context: Context?, title: String, onAction: (Boolean) -> Unit) {
    if (context == null) return
    MaterialAlertDialogBuilder(context)
        .setTitle(title)
        .setPositiveButton("Save") { _, _ ->
            onAction(true)
        }
        .setNegativeButton("Discard") { _, _ ->
            onAction(false)
        }
        .create()
        .show()
}


/**
 * The first button opens the My Lists dialog, not the add-list dialog directly.
 */
fun MainActivity.showPremiumCongratulatingDialog() {
    MaterialAlertDialogBuilder(this)
        .setIcon(R.drawable.ic_premium_account_settings)
        .setTitle("Congratulations !")
        .setMessage("\nYou are now a premium user. You can create and manage channel lists from the \"add list\" button on the toolbar. You can also add as many favorite shows as you want.\n\nFeel free to contact us via \"Priority support\" in the premium section of the app drawer for any inquiries.\n")
        .setPositiveButton("Create My First List") { di, _ ->
            showMyListsDialog()
            di.dismiss()
        }
        .setNegativeButton("Later") { di, _ -> di.dismiss() }
        .create().show()
}


/**
 * Returns the indeterminate progress dialog, so the caller is the one who dismisses it.
 */
fun AppCompatActivity.showLoadingDialog(): ProgressDialog {
    return ProgressDialog.show(this, "Sending...", "", true).also {
        it.show()
    }
}


/**
 * LENGTH_INDEFINITE keeps the bar on screen until its Dismiss action is tapped. The action lambda
 * captures the snackbar in order to close it.
 */
fun showDismissibleSnackBar(parent: View, message: String) {
    val snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_INDEFINITE)
    snackbar.setBackgroundTint(ContextCompat.getColor(parent.context, R.color.colorContentContainer))
        .setAction("Dismiss") { snackbar.dismiss() }
        .show()
}


/**
 * Builds the onboarding dialog from optional and fixed pages. Provider and region pages are added
 * only when requireProvider or requireRegions holds. For country "uk", two separate region pickers
 * are added and each is saved on its own; any other country gets one general region picker. Cancel
 * and outside-touch dismissal are turned off.
 */
fun MainActivity.showOnBoardingDialog() {
    val dialog = OnboardingDialog(this).apply {
        //Service provider onboarding Interface
        if (requireProvider) {
            addSingleChoiceInterface(
                SingleChoiceBuilder().setTitle("Service Provider")
                    .setSubtitle("Select your provider")
                    .setDrawable(R.drawable.ic_provider_router)
                    .setValues(
                        ArrayList(
                            (resources.getStringArray(R.array.providers)).toList()
                        )
                    )
                    .onPersistChoice {
                        // Inside apply, plain this is the dialog, so the qualified this is needed
                        // to reach the activity and its application context.
                        MyPreferenceManager.persistProvider(it, this@showOnBoardingDialog.applicationContext)
                        FirebaseAnalytics.getInstance(this@showOnBoardingDialog).logEvent("select_provider", "provider_name" to it)
                    }
            )
        }
        //Regions onboarding Interface
        if (requireRegions) {
            if (country == "uk") {
                //BBC region chooser
                addSingleChoiceInterface(
                    SingleChoiceBuilder().setTitle("BBC region")
                        .setSubtitle("Select BBC region")
                        .setDrawable(R.drawable.ic_region)
                        .setValues(
                            ArrayList(
                                (resources.getStringArray(R.array.bbc_regions)).toList()
                            )
                        )
                        .onPersistChoice {
                            MyPreferenceManager.persistBbcRegion(it, this@showOnBoardingDialog.applicationContext)
                        }
                ).addSingleChoiceInterface(
                    //ITV region chooser
                    SingleChoiceBuilder().setTitle("ITV region")
                        .setSubtitle("Select ITV region")
                        .setDrawable(R.drawable.ic_region)
                        .setValues(
                            ArrayList(
                                (resources.getStringArray(R.array.itv_regions)).toList()
                            )
                        )
                        .onPersistChoice {
                            MyPreferenceManager.persistItvRegion(it, this@showOnBoardingDialog.applicationContext)
                        }
                )
            } else {
                addSingleChoiceInterface(
                    SingleChoiceBuilder().setTitle("Region")
                        .setSubtitle("Select your region, you can change it any time later.")
                        .setDrawable(R.drawable.ic_region)
                        .setValues(
                            ArrayList(
                                (resources.getStringArray(R.array.regions)).toList()
                            )
                        )
                        .onPersistChoice {
                            MyPreferenceManager.persistRegion(it, this@showOnBoardingDialog.applicationContext)
                        }
                )
            }
        }
    }
    //End of dialog setup
    //Show Dialog
    dialog.setDismissOnTouchOutside(false)
        .setCancelable(false)
        .addCustomInterface(
            PrimeTimeSpotFragment(),
            InterfaceData(
                "Primetime Spot",
                "Select the suitable primetime spot for you",
                R.drawable.ic_prime_time
            )
        )
        .addWelcomeInterface(
            "Welcome to ${getString(R.string.app_name)}",
            getString(R.string.welcome_message),
            R.drawable.ic_header_logo
        )
        .addSingleChoiceInterface(
            SingleChoiceBuilder().setTitle("Time Format")
                .setSubtitle("Choose the time system you're most comfortable with")
                .setDrawable(R.drawable.ic_watch)
                .setValues(
                    arrayListOf("12-hour format", "24-hour format")
                )
                .onPersistChoice {
                    // Maps the label to 12 or 24. Any other string falls back to 24.
                    MyPreferenceManager.persistTimeSystem(
                        applicationContext,
                        if (it == "12-hour format") 12 else if (it == "24-hour format") 24 else 24
                    )
                }
        )
        .addOnFinishListener {
            Log.d("Dialogs:", "addOnFinishListener invoked")
            resolveAccountType()
            // With a channelId extra in the intent, the navigation graph is left as is. Otherwise
            // home becomes the start destination, and the graph is reassigned so the change takes
            // effect.
            if (intent?.getStringExtra("channelId") == null) {
                navGraph.setStartDestination(R.id.nav_home)
                navController.graph = navGraph
            }
            // Marked last, after account resolution and navigation setup.
            MyPreferenceManager.markDialogAsShown(applicationContext)
        }
        .create().show()
}

/**
 * Configures and shows the rating prompt. The three action callbacks are empty, so what happens
 * after a tap is left entirely to TwiceRateDialog.
 */
fun Activity.setupAppRatePrompt(){
    val builder = TwiceRateDialog.Builder(this)
        .promptAfter(1)
        .postponedPromptAfter(4)
        .acceptedRating(3)
        .supportMail("support@mail.example")
        .iconDrawable(R.drawable.ic_rate_review)
        .title("App rating")
        .message("Enjoying the App? Would you mind taking a moment to rate it? Thank you for your support!")
        .positiveAction("Rate it") { _: TwiceRateDialog, _: Int -> }
        .neutralAction("Later") { _: TwiceRateDialog, _: Int -> }
        .negativeAction("No, Thanks") { _: TwiceRateDialog, _: Int -> }
        .build()
    builder.show()
}

fun showPopupMenu(context: Context,
                  anchor: View,
                  menuRes: Int,
                  listener: PopupMenu.OnMenuItemClickListener,
                  themeRes: Int = R.style.PopupMenuLight,
                  menuOps: ((Menu) -> Unit)? = null) {

    // The theme is applied by wrapping the context, because PopupMenu takes its style from its
    // context; it defaults to PopupMenuLight.
    PopupMenu(ContextThemeWrapper(context, themeRes), anchor).apply {
        menuInflater.inflate(menuRes, menu)
        setOnMenuItemClickListener(listener)
        // menuOps runs after inflation and before show, so it can hide or change the inflated
        // items.
        menuOps?.invoke(menu)
        show()
    }
}


/**
 * Show timestamps are in seconds and prior is in minutes, and both are converted to milliseconds.
 * For example, start 1000 s with prior 15 gives a trigger of (1000 − 900) × 1000 = 100000 ms. The
 * interval is formatted in 24-hour time.
 */
fun reminderDebugStatusDialog(context: Context, dbShow: DBShow) {
    val scheduled = NotificationHelper.isReminderScheduled(dbShow.id, context)
    MaterialAlertDialogBuilder(context)
        .setTitle("Reminder Status")
        .setMessage(
            "Is scheduled: $scheduled\nTime interval: ${
                getTimeIntervalString(
                    dbShow.startTimeStamp * 1000,
                    dbShow.endTimeStamp * 1000,
                    24
                )
            }" +
                    "\nTrigger Time: ${getTimeString((dbShow.startTimeStamp - dbShow.prior * 60) * 1000)}"
        )
        .show()
}

fun subscriptionInfoDialog(
    context: Context,
    subscriptionStatus: SubscriptionStatus,
    onTakeAction: () -> Unit
) {
    // expiryDate is formatted with dayString only when expiryTimeMillis is non-null; otherwise it
    // stays null.
    val expiryDate = subscriptionStatus.expiryTimeMillis?.let {
        Date(it)
    }?.dayString()
    var title = ""
    var message = ""
    var buttonText = ""
    // Active and FreeTrial share the same text and get no action button.
    val isActive = subscriptionStatus.accountStatus == SubscriptionStatus.AccountStatus.Active
            || subscriptionStatus.accountStatus == SubscriptionStatus.AccountStatus.FreeTrial
    if (isActive) {
        message = "Your subscription is active until the next billing date: $expiryDate"
        title = "Subscription active"
    } else if (subscriptionStatus.accountStatus == SubscriptionStatus.AccountStatus.GracePeriod) {
        message =
            "Your subscription is in grace period due to payment issues. You will keep getting premium features until  $expiryDate , after this date you will lose access to premium unless you fix your payment method"
        title = "Subscription in grace period"
        buttonText = "Fix Payment"
    } else if (subscriptionStatus.accountStatus == SubscriptionStatus.AccountStatus.Cancelled) {
        title = "Subscription cancelled"
        message =
            "Your subscription was cancelled, you will keep having access to premium features until the expiration date: $expiryDate .You can restore your subscription to keep enjoying premium features"
        buttonText = "Restore"
    } else if (subscriptionStatus.accountStatus == SubscriptionStatus.AccountStatus.Hold) {
        title = "Subscription on hold"
        message =
            "There is a problem with your subscription. You need to fix your payment method to regain access to premium features"
        buttonText = "Fix Payment"
    } else if (subscriptionStatus.accountStatus == SubscriptionStatus.AccountStatus.Expired) {
        // An Expired status, and any status not matched here, keeps the empty title, message and
        // button text, so only the icon and Dismiss remain.
        title = ""
        message = ""
    }
    val builder = MaterialAlertDialogBuilder(context)
        .setTitle(title)
        .setMessage(message)
        .setIcon(R.drawable.ic_info)
        .setNegativeButton("Dismiss") { dialog, _ ->
            dialog.dismiss()
        }
    // The action button is added only for GracePeriod, Cancelled and Hold, the statuses that set
    // buttonText.
    if (buttonText.isNotEmpty()) {
        builder.setPositiveButton(buttonText) { _, _ ->
            onTakeAction()
        }
    }
    builder.show()
}

/**
 * Shows the showcase only when the hasFavoriteShows resource is true and the flag is unset. Only
 * Got It sets the flag, so closing the dialog any other way lets it appear again on a later call.
 */
fun showcaseRecurringReminder(context: Context) {
    if (context.resources.getBoolean(R.bool.hasFavoriteShows)
        && !MyPreferenceManager.recurringShowcaseDialogShown(context)
    ) {
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Recurring reminders")
            .setIcon(R.drawable.ic_reminder)
            .setMessage("You can now enable recurring reminders for the shows on your favorites' list, open the drop down menu of a favorite show then select \"Enable recurring reminder\"")
            .setPositiveButton("Got It") { dialog, _ ->
                MyPreferenceManager.markRecurringShowcaseDialogAsShown(context)
                dialog.dismiss()
            }
            .create()
        // The dialog is built now with the given context but shown 800 ms later on the main
        // looper.
        Handler(Looper.getMainLooper()).postDelayed({
            dialog.show()
        }, 800)
    } else {
        Log.d("Dialogs", "recurringShowcase: dialog already shown")
    }
}
