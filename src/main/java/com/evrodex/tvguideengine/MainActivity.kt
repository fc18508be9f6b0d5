/*
 * Hosts the app's single main screen. It connects the Navigation component to the toolbar, drawer
 * and bottom bar, and turns view model state into header, menu and ad changes. onCreate sets
 * things up in order: it starts the ad SDK, waits for remote config through one fetch task shared
 * with later callers, picks the start destination, then either shows onboarding or calls
 * resolveAccountType, and finally registers the observers in associateObservers.
 * onAdmobInitialized is shared state: every Admob-dependent object is built at once if it is
 * already true, or later by an observer once it turns true. Outside input arrives three ways:
 * intent extras, dynamic links and onActivityResult. onActivityResult sends each result to
 * billing, navigation, list storage or update tracking by its request code.
 */
package com.evrodex.tvguideengine

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.ads.mediationtestsuite.MediationTestSuite
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.evrodex.common.firebaseAnalytics
import com.evrodex.common.followLogic
import com.evrodex.common.logD
import com.evrodex.common.logEvent
import com.evrodex.common.logNoParamsEvent
import com.evrodex.common.logSimpleEvent
import com.evrodex.common.logSingleParamEvent
import com.evrodex.common.logWTF
import com.evrodex.common_ktx.lifecycle.disposableObserver
import com.evrodex.commonutils.Composer
import com.evrodex.commonutils.IntentUtil
import com.evrodex.onboardingdialog.OnboardingDialog
import com.evrodex.onboardingdialog.model.InterfaceData
import com.evrodex.tvguideengine.ads.AdmobManagerFactory
import com.evrodex.tvguideengine.ads.BannerViewGenerator
import com.evrodex.tvguideengine.ads.FanManagerFactory
import com.evrodex.tvguideengine.ads.NativeAdDispenser
import com.evrodex.tvguideengine.ads.NativeAdmobAdDispenser
import com.evrodex.tvguideengine.billing.AccountType
import com.evrodex.tvguideengine.billing.BillingClientLifecycle
import com.evrodex.tvguideengine.billing.BillingPeriod
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus
import com.evrodex.tvguideengine.data.billing.grantAccessToContent
import com.evrodex.tvguideengine.data.customlists.ListDBRepository
import com.evrodex.tvguideengine.data.dbmodel.DBList
import com.evrodex.tvguideengine.data.netmodel.Id
import com.evrodex.tvguideengine.data.netmodel.ShallowChannel
import com.evrodex.tvguideengine.data.netmodel.ShallowShow
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.extentions.UPDATE_FLEXIBLE_REQUEST_CODE
import com.evrodex.tvguideengine.extentions.UPDATE_IMMEDIATE_REQUEST_CODE
import com.evrodex.tvguideengine.extentions.checkForAvailableUpdates
import com.evrodex.tvguideengine.extentions.setOnMultiClickListener
import com.evrodex.tvguideengine.helper.ColorHelper
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.PictureUrlBuilder
import com.evrodex.tvguideengine.helper.dayString
import com.evrodex.tvguideengine.notification.NotificationHelper
import com.evrodex.tvguideengine.notification.RecurringScheduler
import com.evrodex.tvguideengine.notification.RestartAlarmBroadcastReceiver
import com.evrodex.tvguideengine.ui.common.BillingActionsViewModel
import com.evrodex.tvguideengine.ui.common.RatingManager
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import com.evrodex.tvguideengine.ui.common.tabPosToId
import com.evrodex.tvguideengine.ui.customlists.ListActivity
import com.evrodex.tvguideengine.ui.dialog.PrimeTimeSpotFragment
import com.evrodex.tvguideengine.ui.dialog.showDismissibleSnackBar
import com.evrodex.tvguideengine.ui.dialog.showMyListsDialog
import com.evrodex.tvguideengine.ui.dialog.showOnBoardingDialog
import com.evrodex.tvguideengine.ui.dialog.showPremiumCongratulatingDialog
import com.evrodex.tvguideengine.ui.dialog.showcaseRecurringReminder
import com.evrodex.tvguideengine.ui.genreorder.GenreOrderActivity
import com.evrodex.tvguideengine.ui.prioritysupport.PrioritySupportActivity
import com.evrodex.tvguideengine.ui.search.SearchableActivity
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity
import com.twiceperfect.admanager.interstitial.InterstitialAdManager
import com.twiceperfect.admanager.interstitial.ManagerFactory
import com.uxcam.UXCam
import java.util.Date
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

	/**
	 * Activity-scoped view model whose LiveData carries this screen's UI state: the loading flag,
	 * visibleContent, adConfig, onAdmobInitialized and requestDataRefresh. This activity posts to
	 * it and also observes it.
	 */
	internal val uiViewModel: UiViewModel by viewModels()
	private lateinit var appBarConfiguration: AppBarConfiguration
	/**
	 * Inflated by hand instead of taken from the nav host, so its start destination can be changed
	 * before it is assigned to navController. handleExteriorIntent changes it again when an intent
	 * carries a channelId.
	 */
	internal lateinit var navGraph: NavGraph
	/**
	 * Assigned in onCreate before any method that navigates. It is lateinit, so using it before
	 * then throws.
	 */
	internal lateinit var navController: NavController
	/**
	 * Filled from the default display in onCreate. Its widthPixels sizes the header image URLs
	 * built in associateObservers.
	 */
	private lateinit var displayMetrics: DisplayMetrics
	internal val subscriptionStateViewModel: SubscriptionStatusViewModel by viewModels()
	internal val billingActionsViewModel: BillingActionsViewModel by viewModels()
	private lateinit var billingClientLifecycle: BillingClientLifecycle
	/**
	 * Read from a string resource in onCreate. It is lateinit, so reading it earlier throws.
	 */
	internal lateinit var country: String
	/**
	 * Read from a bool resource in onCreate. onPrepareOptionsMenu shows the provider item only
	 * when this is true and menusState also asks for it.
	 */
	internal var requireProvider = false
	/**
	 * Read from a bool resource. It gates all three region menu items in onPrepareOptionsMenu
	 * together with their menusState flags.
	 */
	internal var requireRegions = false
	/**
	 * Reads and writes go through the Application, so the dispenser outlives this activity. It is
	 * set to null after a new purchase so no native ads are offered.
	 */
	internal var nativeAdDispenser: NativeAdDispenser?
		get() = (application as MyApplication).nativeAdDispenser
		set(value) { (application as MyApplication).nativeAdDispenser = value }
	/**
	 * Also stored on the Application. It is destroyed and cleared when newPurchaseEvent fires, and
	 * built only for non-premium accounts once Admob has initialized.
	 */
	internal var nativeAdmobDispenser: NativeAdmobAdDispenser?
		get() = (application as MyApplication).nativeAdmobDispenser
		set(value) { (application as MyApplication).nativeAdmobDispenser = value }
	/**
	 * Stays null until the remote config callback in onCreate builds it from the rating settings.
	 */
	internal var ratingManager: RatingManager? = null
	/**
	 * Built only when the remote interstitial provider is "admob" or "fan". Built at once if Admob
	 * is already initialized, otherwise by InterAdManagerObserver. Its enabled flag is always set
	 * through manageInterstitialAd.
	 */
	var interAdManager: InterstitialAdManager? = null
	internal var updateListenerRegistered = false
	/**
	 * Set to the denied version when the user cancels a flexible update; onActivityResult then
	 * persists it as denied.
	 */
	internal var availableUpdateVersion: Int? = null
	/**
	 * Set to true in onActivityResult when the flexible update flow returns RESULT_CANCELED.
	 */
	internal var updateDeclinedByUser = false

	override fun onCreate(savedInstanceState: Bundle?) {
		// The theme must be set before super.onCreate so the window is built without an action
		// bar. The Toolbar installed later with setSupportActionBar depends on this.
		setTheme(R.style.AppTheme_NoActionBar)
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		// Logs the stored provider on each creation of this activity.
		firebaseAnalytics.logEvent(
				"open_with_provider", "provider_name" to MyPreferenceManager.getProvider(this))

		// Screen recording starts only when the remote general config turns it on.
		if (RemoteConfigRepository.generalConfig.enableUxCam)
			UXCam.startWithKey(getString(R.string.uxcam))

		// The completion callback logs each mediation adapter's description and latency, then
		// posts true to onAdmobInitialized. Banner, interstitial and native Admob objects wait on
		// this flag, so it is the single point that releases them.
		MobileAds.initialize(this) {
			val statusMap = it.adapterStatusMap
			for (adapterClass in statusMap.keys) {
				val status = statusMap[adapterClass]
				Log.d("AdmobMediation", String.format(
						"Adapter name: %s, Description: %s, Latency: %d",
						adapterClass,
						status!!.description,
						status.latency))
			}

			// postValue delivers the change on the main thread, so observers registered earlier
			// run there even though the callback may not.
			uiViewModel.onAdmobInitialized.postValue(true)
		}

		/**
		 * AD CONFIG
		 */
		val onRemoteConfigReady: (RemoteConfigRepository) -> Unit = { config ->
			ratingManager = RatingManager(
				context = this,
				minUseTimes = config.appRatingConfig.minUseTimes,
				minDays = config.appRatingConfig.minUseDays,
				minDaysReprompt = config.appRatingConfig.repromptMinDays,
				repromptForDifferentVersionOnly = config.appRatingConfig.repromptForLaterVersionsOnly
			)

			ratingManager?.onPrompted(ShowGoogleRatingFlowLogger(this))
			Handler(Looper.getMainLooper())
					.postDelayed(
							RatingPromptRunnable(this),
							config.appRatingConfig.promptDelayMillis)

			val interManagerFactory: ManagerFactory? = when (config.adConfig.interstitial.provider.toLowerCase()) {
				"admob" -> AdmobManagerFactory(
						context = this,
						placementId = config.adConfig.adMobConfig.interUnitId,
						triggerCount = config.adConfig.interstitial.triggerCount,
						instantAdDisplaying = true,
						successiveLoading = true
				)
				"fan" -> FanManagerFactory(
						context = this,
						placementId = config.adConfig.fanConfig.interPlacementId,
						triggerCount = config.adConfig.interstitial.triggerCount,
						instantAdDisplaying = true,
						successiveLoading = true
				)
				else -> null
			}
			interManagerFactory?.also { factory ->
				if (uiViewModel.onAdmobInitialized.value != true)
					// The flag is checked even for the "fan" factory. If Admob has not reported
					// yet, InterAdManagerObserver holds the factory and builds the manager later;
					// otherwise the manager is built now. manageInterstitialAd runs right after in
					// both cases, so the manager may not exist yet when the flag is first applied.
					uiViewModel.onAdmobInitialized.disposableObserver(this, InterAdManagerObserver(this, factory))
				else
					interAdManager = InterstitialAdManager.newInstance(factory, this)
			}
			manageInterstitialAd(remoteEnabled = config.adConfig.interstitial.enabled)
		}

		// There are three ways to reach a ready config. If the repository is synchronized, or the
		// stored task already succeeded, the callback runs at once. Otherwise the code reuses an
		// unfinished task or starts a new fetchAndActivate. Example: on first launch no task
		// exists, so a fetch starts and is stored on the repository, and the accountStatus
		// observer later joins that same task instead of fetching again.
		val repository = RemoteConfigRepository
		if (repository.isSynchronized) {
			Log.d("RemoteConfigRepository", "ensureSynchronized: already synchronized, returning existing value")
			onRemoteConfigReady(repository)
		} else if (repository.fetchAndActivateTask?.isSuccessful == true) {
			Log.d("RemoteConfigRepository", "synchronize: already synchronized, returning existing value")
			onRemoteConfigReady(repository)
		} else {
			// A task that finished but failed counts as complete and not successful, so it falls
			// through to a fresh fetch.
			if (repository.fetchAndActivateTask != null && repository.fetchAndActivateTask?.isComplete != true) {
				Log.d("RemoteConfigRepository", "synchronize: a task already exists, adding onComplete callback")
			} else {
				Log.d("RemoteConfigRepository", "synchronize: initiating a fetching task")
				repository.fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
			}
			// addOnCompleteListener fires on failure too, so the callback can run with config
			// values that were never activated.
			repository.fetchAndActivateTask?.addOnCompleteListener { onRemoteConfigReady(repository) }
		}

		// The billing client belongs to the Application. Registering it as a lifecycle observer
		// lets it follow this activity's lifecycle events.
		billingClientLifecycle = (application as MyApplication).billingClientLifecycle
		lifecycle.addObserver(billingClientLifecycle)

		// The instance ID token is only fetched to be logged. A failed task logs a message and
		// returns.
		FirebaseInstanceId.getInstance().instanceId
			.addOnCompleteListener(OnCompleteListener { task ->
				if (!task.isSuccessful) {
					logD("Token generation failed")
					return@OnCompleteListener
				}
				logD("Token: ${task.result?.token}")
			})

		// Turns on the RestartAlarmBroadcastReceiver component at runtime. DONT_KILL_APP keeps the
		// process alive while the component state changes.
		val receiver = ComponentName(this, RestartAlarmBroadcastReceiver::class.java)
		packageManager.setComponentEnabledSetting(
				receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP)

		/**
		 * Legacy rate dialog: logged once if it was shown
		 */
		if (!MyPreferenceManager.legacyRateLogged(this) && MyPreferenceManager.legacyRateDialogShown(this)) {
			// Logged at most once: the marker written next makes the check above false on later
			// launches.
			FirebaseAnalytics.getInstance(this).logNoParamsEvent("legacy_app_rate")
			MyPreferenceManager.markLegacyRateAsLogged(this)
		}


		country = getString(R.string.country)
		requireProvider = resources.getBoolean(R.bool.requireProvider)
		requireRegions = resources.getBoolean(R.bool.requireRegion)

		// Must be filled before associateObservers is registered at the end of onCreate, because
		// the header image loads read widthPixels.
		displayMetrics = DisplayMetrics()
		windowManager.defaultDisplay.getMetrics(displayMetrics)
		val toolbar: Toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)

		navController = findNavController(R.id.nav_host_fragment)
		// The graph is inflated here but assigned to navController only in the branch below or in
		// handleExteriorIntent.
		navGraph = navController.navInflater.inflate(R.navigation.mobile_navigation)

		// True once onboarding has been completed. It picks between the onboarding dialog and
		// resolveAccountType below.
		val dialogShown = MyPreferenceManager.dialogShown(applicationContext)

		// The saved home tab becomes the start destination only when onboarding is done and no
		// channelId extra is present. With a channelId, handleExteriorIntent makes nav_detail the
		// start instead. Example: a saved tab position goes through tabPosToId to the matching
		// destination id.
		if (intent?.getStringExtra("channelId") == null && dialogShown) {
			navGraph.setStartDestination(tabPosToId(MyPreferenceManager.getHomeTabPos(this)))
			navController.graph = navGraph
		}

		// Only one of these runs. Until resolveAccountType runs, the drawer's subscription items
		// and the account-driven ad setup have no observers.
		if (!dialogShown)
			showDialog()
		else
			resolveAccountType()

		// Passing each menu ID as a set of Ids because each
		// menu should be considered as top level destinations.
		appBarConfiguration = AppBarConfiguration.Builder(
			R.id.splashFragment,
			R.id.nav_home,
			R.id.nav_timeline,
			R.id.nav_prime_time,
			R.id.nav_categories,
			R.id.favoriteShowsFragment
			)
			.setOpenableLayout(findViewById<DrawerLayout>(R.id.drawerLayout))
			.setFallbackOnNavigateUpListener { false }.build()

		// On each destination change the global spinner turns on, except for settings and the
		// splash screen, and only when it is not already showing. The !! requires isLoading to
		// hold a value before the first navigation. Opening favorites also shows the recurring
		// reminder tip.
		navController.addOnDestinationChangedListener { _, destination, _ ->
			if (uiViewModel.isLoading.value!!.not() &&
					destination.id != R.id.nav_settings &&
					destination.id != R.id.splashFragment)
				uiViewModel.isLoading.postValue(true)

			if (destination.id == R.id.favoriteShowsFragment)
				showcaseRecurringReminder(this)
		}

		val incomingShowId: String? = intent?.getStringExtra("show_id")


		handleDrawerNavActions()
		// Tapping the applied list's name opens the same lists dialog as the toolbar's list
		// action.
		findViewById<TextView>(R.id.playlistName).setOnClickListener {
			showMyListsDialog()
		}

		// Must come after appBarConfiguration is built, since that decides which destinations show
		// the up arrow.
		setupActionBarWithNavController(navController, appBarConfiguration)

		val navView: BottomNavigationView = findViewById(R.id.bottom_navigation)
		navView.setupWithNavController(navController)

		// Runs after the nav graph is set, so detail navigation from notification extras has a
		// graph to act on.
		handleExteriorIntent(intent)
		associateObservers()

		// Built once and reused by onBackPressed for the double-press-to-exit prompt.
		toast = Toast.makeText(this, "Press back again to exit", Toast.LENGTH_LONG)


		// Called here for cold starts and again in onNewIntent for intents that reach the running
		// activity.
		handleDynamicLinks(intent, "onCreate")
	}

	/**
	 * The interstitial manager is enabled only when the remote flag is on, the account status is
	 * known and the user is not premium. Example: with the remote flag on and accountStatus still
	 * null, it stays disabled. When the accountStatus observer later gets Free, it calls this
	 * again and the manager turns on. If no manager exists, nothing changes.
	 */
	internal fun manageInterstitialAd(remoteEnabled: Boolean) {
		interAdManager?.enabled =
				remoteEnabled
				&& subscriptionStateViewModel.accountStatus.value != null
				&& subscriptionStateViewModel.isSubscribedToPremium.not()
	}

	/**
	 * Resolves a Firebase dynamic link from the intent and branches on the link's path only;
	 * scheme, host and query are just logged. Listeners bound to the activity are removed when it
	 * stops, so a result that arrives late is dropped.
	 */
	private fun handleDynamicLinks(intent: Intent?, origin: String) {
		if (intent == null) {
			Log.d("DynamicLinks", "intent is null, returning...")
			return
		}
		Log.d("DynamicLinks", "handling dynamic link from $origin")
		Firebase.dynamicLinks
				.getDynamicLink(intent)
				.addOnSuccessListener(this) { pendingDynamicLinkData ->
					// Get deep link from result (may be null if no link is found)
					var deepLink: Uri? = null
					if (pendingDynamicLinkData != null) {
						deepLink = pendingDynamicLinkData.link

						if (deepLink != null) {
							Log.d("DynamicLinks", "scheme: ${deepLink.scheme}")
							Log.d("DynamicLinks", "host: ${deepLink.host}")
							Log.d("DynamicLinks", "path: ${deepLink.path}")
							Log.d("DynamicLinks", "query: ${deepLink.query}")
							// A show link opens nav_detail with show_id and channel_name taken
							// from the query. Either one is null when its parameter is missing.
							if (deepLink.path == "/nav/show") {
								val args = Bundle()
								val showId = deepLink.getQueryParameter("showId")
								val channelName = deepLink.getQueryParameter("channelName")
								Log.d("DynamicLinks", "showId: $showId channelName: $channelName")
								args.putString("show_id", showId)
								args.putString("channel_name", channelName)

								findNavController(R.id.nav_host_fragment).navigate(
										R.id.nav_detail,
										args)
							}
							// Checked after the show path. Each branch compares the full path, so
							// at most one of them matches.
							if (deepLink.path == "/rate") {
								Log.d("DynamicLinks", "isRate: true")
								IntentUtil.openAppPlayStore(this)
								return@addOnSuccessListener
							}
							if (deepLink.path == "/subscribe") {
								Log.d("DynamicLinks", "isSubscribe: true")
								// Adds a new observer each time a subscribe link is handled.
								// SubscriptionDataCallback gets each subscriptionData value while
								// this activity is active.
								subscriptionStateViewModel.subscriptionData.observe(this, SubscriptionDataCallback(this)::invoke)
								return@addOnSuccessListener
							}
						}
					}

				}
				.addOnFailureListener(this) { e -> Log.w("DynamicLinks", "getDynamicLink:onFailure", e) }
	}

	/**
	 * Looks up the drawer's subscription items once and registers every account-related observer
	 * with this activity as owner. Each call adds another set of observers, so it should run once
	 * per activity instance.
	 */
	internal fun resolveAccountType() {
		val removeAdsItem = findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_remove_ads)
		val subscribePremiumItem = findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_subscribe_to_premium)
		val subSectionItem = findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.sub_section)
		val subInfoItem = findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_subscription_info)
		val prioritySupportItem = findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_priority_support)
		val restoreSubscriptionItem = findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_restore_subscription)
		val fixPaymentItem = findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_fix_payment)


		// Shows the fix-payment dialog only for an event with Hold status. It then records the
		// event's orderId as shown.
		subscriptionStateViewModel.notifyAccountOnHold.observe(this) {
			if (it != null && it.accountStatus == SubscriptionStatus.AccountStatus.Hold) {
				val tit: String = "Subscription on hold"
				val msg = "There is a problem with your subscription. You need to fix your payment method to regain access to premium features"
				val pos = "Fix Payment"
				MaterialAlertDialogBuilder(this)
						.setTitle(tit)
						.setMessage(msg)
						.setIcon(R.drawable.ic_info)
						.setNegativeButton("Dismiss") { dialog, _ -> dialog.dismiss() }
						.setPositiveButton(pos) { dialog, _ ->
							dialog.dismiss()
							// The view model emits the store URI through
							// openPlayStoreSubscriptionsEvent, which the observer below opens.
							billingActionsViewModel.openPlayStoreSubscriptionSettings()
						}.show()

				MyPreferenceManager.markDialogAsShownForOrderId(this, it.orderId)
			}
		}

		// After a purchase, the congratulation dialog is shown and both native dispensers are
		// dropped. The Admob one is destroyed first; the other is only nulled.
		subscriptionStateViewModel.newPurchaseEvent.observe(this) {
			showPremiumCongratulatingDialog()
			nativeAdmobDispenser?.destroy()
			nativeAdmobDispenser = null
			nativeAdDispenser = null
		}

		// The billing flow needs an Activity, so the view model emits parameters and this activity
		// launches the flow.
		billingActionsViewModel.buyEvent.observe(this) { params ->
			billingClientLifecycle.launchBillingFlow(this, params)
		}
		// Opens the URI with request code 953. onActivityResult matches 953 and queries purchases
		// again, so coming back from the store refreshes account status.
		billingActionsViewModel.openPlayStoreSubscriptionsEvent.observe(this) {
			it?.let {
				val intent = Intent(Intent.ACTION_VIEW).apply {
					data = Uri.parse(it)
				}
				startActivityForResult(intent, 953)
			}
		}
		// The central account switch. It persists the premium flag, rebuilds the options menu (the
		// list action needs a known status), redoes the ad setup once remote config is ready, and
		// then sets the drawer items for the account type.
		subscriptionStateViewModel.accountStatus.observe(this) { accountStatus ->
			MyPreferenceManager.setPremiumUser(baseContext, subscriptionStateViewModel.isSubscribedToPremium)

			// Only Premium accounts carry a sub-status; its class name is appended to the log
			// line.
			val substate = if (accountStatus is AccountType.Premium) ": ${accountStatus.accountStatus.javaClass.simpleName}" else ""
			logD("billingClient updating account status to: ${accountStatus?.javaClass?.simpleName}$substate")
			invalidateOptionsMenu()

			// REMOTE CONFIG //
			val onRemoteConfigReady: (RemoteConfigRepository) -> Unit = { config ->
				manageInterstitialAd(remoteEnabled = config.adConfig.interstitial.enabled)

				if (config.adConfig.native.enabled) {
					// Native ads are built only when the status is known and the user is not
					// premium. A provider other than "admob" or "fan" leaves both dispensers as
					// they are.
					if (accountStatus != null &&
							subscriptionStateViewModel.isSubscribedToPremium.not())
						when (config.adConfig.native.provider) {
							"admob" -> {
								if (uiViewModel.onAdmobInitialized.value != true)
									// AdmobInitializedObserver gets the config so it can build the
									// Admob dispenser once the SDK reports ready.
									uiViewModel.onAdmobInitialized.disposableObserver(this, AdmobInitializedObserver(this, config))
								else
									nativeAdmobDispenser = NativeAdmobAdDispenser(
											baseContext,
											config.adConfig.adMobConfig.nativeUnitId)
							}
							"fan" -> nativeAdDispenser = NativeAdDispenser(
									applicationContext,
									placementId = config.adConfig.fanConfig.nativePlacementId,
									validityCount = config.adConfig.native.validityCount)
						}
				}
			}

			// The same three-way readiness check as in onCreate. It joins any fetch task already
			// stored on the repository instead of starting a second fetch.
			val repository = RemoteConfigRepository
			if (repository.isSynchronized) {
				Log.d("RemoteConfigRepository", "ensureSynchronized: already synchronized, returning existing value")
				onRemoteConfigReady(repository)
			} else if (repository.fetchAndActivateTask?.isSuccessful == true) {
				Log.d("RemoteConfigRepository", "synchronize: already synchronized, returning existing value")
				onRemoteConfigReady(repository)
			} else {
				if (repository.fetchAndActivateTask != null && repository.fetchAndActivateTask?.isComplete != true) {
					Log.d("RemoteConfigRepository", "synchronize: a task already exists, adding onComplete callback")
				} else {
					Log.d("RemoteConfigRepository", "synchronize: initiating a fetching task")
					repository.fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
				}
				repository.fetchAndActivateTask?.addOnCompleteListener { onRemoteConfigReady(repository) }
			}

			// A null status hides the whole subscription section. The branches for Free, RemoveAds
			// and Premium set every item whose state differs between account types.
			when (accountStatus) {
				null -> {
					subSectionItem.isVisible = false
				}

				AccountType.Free -> {
					subSectionItem.isVisible = true
					subInfoItem.isVisible = false
					prioritySupportItem.isVisible = false
					restoreSubscriptionItem.isVisible = false
					fixPaymentItem.isVisible = false
					removeAdsItem.isVisible = false
					subscribePremiumItem.title = "Subscribe to Premium"
					subscribePremiumItem.setIcon(R.drawable.ic_premium_account)
					subscribePremiumItem.isEnabled = true
					subscribePremiumItem.isVisible = true
					// Both non-premium branches clear an applied custom list and request a data
					// refresh; only Premium keeps an applied list.
					if (MyPreferenceManager.isListApplied(this)) {
						MyPreferenceManager.clearAppliedList(this)
						uiViewModel.requestDataRefresh.postValue(true)
						invalidateOptionsMenu()
					}
					// Free accounts get banner ads. setupBannerAds returns early if its adConfig
					// observer is already active, so repeated Free updates do not stack observers.
					setupBannerAds()
				}

				AccountType.RemoveAds -> {
					subSectionItem.isVisible = true
					removeAdsItem.isVisible = false
					subInfoItem.setVisible(true)
					subInfoItem.title = "Subscribed to Remove Ads"
					subscribePremiumItem.title = "Upgrade to Premium"
					subscribePremiumItem.setIcon(R.drawable.ic_premium_account)
					subscribePremiumItem.isEnabled = true
					prioritySupportItem.isVisible = false
					fixPaymentItem.isVisible = false
					restoreSubscriptionItem.isVisible = false
					if (MyPreferenceManager.isListApplied(this)) {
						MyPreferenceManager.clearAppliedList(this)
						uiViewModel.requestDataRefresh.postValue(true)
						invalidateOptionsMenu()
					}
					// RemoveAds accounts never get banners: the container is emptied and the
					// adConfig observer is removed.
					removeAds()
				}
				is AccountType.Premium -> {
					subSectionItem.isVisible = true
					removeAdsItem.isVisible = false
					// Maps the premium sub-status to the drawer info title. Statuses not listed
					// here give an empty title.
					val tit: String = when (accountStatus.accountStatus) {
						SubscriptionStatus.AccountStatus.Active,
						SubscriptionStatus.AccountStatus.FreeTrial -> {
							"Subscribed to Premium"
						}
						SubscriptionStatus.AccountStatus.GracePeriod -> {
							"Grace Period"
						}
						SubscriptionStatus.AccountStatus.Cancelled -> {
							"Subscription Cancelled"
						}
						SubscriptionStatus.AccountStatus.Hold -> {
							"Subscription On Hold"
						}
						SubscriptionStatus.AccountStatus.Expired -> {
							"Subscription Expired"
						}
						else -> {
							""
						}
					}
					subscribePremiumItem.isVisible = false
					subInfoItem.setVisible(true)
					subInfoItem.title = tit
					// Example: with GracePeriod the title is "Grace Period", fix payment is shown,
					// and restore is hidden. Priority support follows grantAccessToContent for
					// that status.
					prioritySupportItem.isVisible =
						accountStatus.accountStatus.grantAccessToContent
					restoreSubscriptionItem.isVisible =
						accountStatus.accountStatus == SubscriptionStatus.AccountStatus.Cancelled
					fixPaymentItem.isVisible =
						accountStatus.accountStatus == SubscriptionStatus.AccountStatus.GracePeriod
								|| accountStatus.accountStatus == SubscriptionStatus.AccountStatus.Hold
					// Banners depend on grantAccessToContent. A premium account whose status does
					// not grant access gets banners, just like a Free one.
					if (accountStatus.accountStatus.grantAccessToContent)
						removeAds()
					else
						setupBannerAds()
				}
			}
		}
	}

	private fun showDialog() {
		// The spinner is turned off first because no destination change that would clear it
		// happens while onboarding is open.
		uiViewModel.isLoading.postValue(false)
		findViewById<AppBarLayout>(R.id.appBar).setExpanded(false)
		showOnBoardingDialog()
	}

	/**
	 * Removing the adConfig observers also cancels a setupBannerAds observer that has not received
	 * a config yet, so no banner is added after this runs.
	 */
	private fun removeAds() {
		uiViewModel.adConfig.removeObservers(this)
		findViewById<FrameLayout>(R.id.adBannerContainer).removeAllViews()
		findViewById<FrameLayout>(R.id.adBannerContainer).visibility = View.GONE
	}

	/**
	 * Registers a one-shot adConfig observer. It waits through null values, builds the banner for
	 * the first non-null config and then removes itself. The hasActiveObservers guard stops a
	 * second registration while one is pending.
	 */
	private fun setupBannerAds() {
		Log.d("BannerAd", "setupAd triggered")
		if (uiViewModel.adConfig.hasActiveObservers())
			return

		uiViewModel.adConfig.observe(this) { config ->
			if (config == null) return@observe
			Log.d("BannerAd", "remoteEnabled: ${config.banner.enabled}  |  uiViewModelEnabled: ${uiViewModel.visibleContent.value?.bannerVisible}")

			if (config.banner.enabled) {
				try {
					// The color comes from RemoteConfigRepository.adConfig, not from the config
					// passed in. A string that does not parse is logged and the old background
					// stays.
					findViewById<FrameLayout>(R.id.adBannerContainer).setBackgroundColor(
							Color.parseColor(RemoteConfigRepository.adConfig.banner.backgroundColor))
				} catch (e: Exception) {
					Log.d("MainActivity", e.toString())
				}

				Log.d("MainActivityAd", config.banner.provider)

				// An Admob banner is built at once if the SDK is ready, otherwise BannerAdObserver
				// builds it later. A "fan" banner is added to the container right away. Any other
				// provider adds nothing.
				when (config.banner.provider) {
					"admob" -> {
						if (uiViewModel.onAdmobInitialized.value == true) {
							BannerViewGenerator.getAdmobBanner(
									this@MainActivity,
									config,
									findViewById(R.id.adBannerContainer))
						} else {
							uiViewModel.onAdmobInitialized.disposableObserver(this, BannerAdObserver(this@MainActivity, config))
						}
					}
					"fan" -> {
						val adView = BannerViewGenerator.getFanBanner(this@MainActivity, config)
						findViewById<FrameLayout>(R.id.adBannerContainer).addView(adView)
					}
				}

				// This visibility can change later: the visibleContent observer also requires the
				// container to have a child.
				findViewById<FrameLayout>(R.id.adBannerContainer).visibility =
						if (uiViewModel.visibleContent.value?.bannerVisible == true) View.VISIBLE else View.GONE
			}

			// Runs for every non-null config, enabled or not, so the banner setup happens once per
			// registration.
			uiViewModel.adConfig.removeObservers(this)
		}
	}

	private fun handleDrawerNavActions() {
		// Clicking the header logo several times within the given window, as set by
		// setOnMultiClickListener, opens the mediation test suite.
		findViewById<NavigationView>(R.id.navView).getHeaderView(0)
			.findViewById<View>(R.id.headerAppLogo)
			.setOnMultiClickListener(7, 5000L) {
				MediationTestSuite.launch(this@MainActivity)
			}

		// The debug group is hidden, but its switches are still wired up below with their stored
		// values.
		findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.debug_container).isVisible = false
		// Each debug switch is the first child of its menu item's action view
		val premiumSwitch = (findViewById<NavigationView>(R.id.navView).menu
				.findItem(R.id.show_as_premium_switch).actionView as ViewGroup).getChildAt(0) as SwitchMaterial
		premiumSwitch.isChecked =
				PreferenceManager.getDefaultSharedPreferences(application).getBoolean("show_as_premium", false)

		// Saving show_as_premium and then calling refreshAccountType makes the accountStatus
		// observer run again with the new setting.
		premiumSwitch.setOnCheckedChangeListener { _, isChecked ->
				val sharedPref: SharedPreferences =
					PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
				with(sharedPref.edit()) {
					putBoolean("show_as_premium", isChecked)
					apply()
				}
				subscriptionStateViewModel.refreshAccountType()
			}

		val reminderInstantTriggerSwitch = (findViewById<NavigationView>(R.id.navView).menu
				.findItem(R.id.instant_notification_trigger).actionView as ViewGroup).getChildAt(0) as SwitchMaterial
		reminderInstantTriggerSwitch.isChecked =
				PreferenceManager.getDefaultSharedPreferences(application).getBoolean("instant_notification_trigger", false)

		// Only persists the flag; nothing in this class reads it back.
		reminderInstantTriggerSwitch.setOnCheckedChangeListener { _, isChecked ->
					val sharedPref: SharedPreferences =
							PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
					with(sharedPref.edit()) {
						putBoolean("instant_notification_trigger", isChecked)
						apply()
					}
				}

		val databaseOnlySwitch = (findViewById<NavigationView>(R.id.navView).menu
				.findItem(R.id.reminder_database_only).actionView as ViewGroup).getChildAt(0) as SwitchMaterial
		databaseOnlySwitch.isChecked =
			PreferenceManager.getDefaultSharedPreferences(application).getBoolean("database_only", false)

		databaseOnlySwitch.setOnCheckedChangeListener { _, isChecked ->
				val sharedPref: SharedPreferences =
					PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
				with(sharedPref.edit()) {
					putBoolean("database_only", isChecked)
					apply()
				}
			}

		// The drawer closes before any action. Handled ids return true, and unknown ids return
		// false so the item is not marked selected.
		findViewById<NavigationView>(R.id.navView).setNavigationItemSelectedListener { menuItem ->
			findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
			when (menuItem.itemId) {
				R.id.toggle_work_manager -> {
					// A one-shot check: the first emission decides whether any recurring_scheduler
					// work is ENQUEUED. The observer is then removed, so the cancel or enqueue it
					// triggers does not toggle again. REPLACE swaps out any existing request of
					// that name.
					WorkManager.getInstance(this)
						.getWorkInfosForUniqueWorkLiveData("recurring_scheduler")
						.apply {
							observe(this@MainActivity) { workInfos ->
								val workIsRunning = workInfos.any { info -> info != null && info.state == WorkInfo.State.ENQUEUED }
								removeObservers(this@MainActivity)
								if (workIsRunning) {
									WorkManager.getInstance(this@MainActivity).cancelUniqueWork("recurring_scheduler")
									Toast.makeText(this@MainActivity, "Toggle OFF", Toast.LENGTH_SHORT).show()
								} else {
									WorkManager.getInstance(this@MainActivity)
											.enqueueUniquePeriodicWork("recurring_scheduler", ExistingPeriodicWorkPolicy.REPLACE, RecurringScheduler.getWorkRequest())
									Toast.makeText(this@MainActivity, "Toggle ON", Toast.LENGTH_SHORT).show()
								}
							}
						}
				}
				R.id.trigger_reset_alarm_br -> {
					// An explicit broadcast to the restart receiver with action "MANUAL_TRIGGER".
					val intent = Intent(this, RestartAlarmBroadcastReceiver::class.java)
					intent.action = "MANUAL_TRIGGER"
					sendBroadcast(intent)
				}
				R.id.reminder_database_only -> {
					// Flipping the switch fires its change listener, which persists the new value.
					// The same holds for the two switch items below.
					databaseOnlySwitch.isChecked = databaseOnlySwitch.isChecked.not()
				}
				R.id.show_as_premium_switch -> {
					premiumSwitch.isChecked = premiumSwitch.isChecked.not()
				}
				R.id.instant_notification_trigger -> {
					reminderInstantTriggerSwitch.isChecked = reminderInstantTriggerSwitch.isChecked.not()
				}
				R.id.mediation_test_suite -> {

				}
				R.id.nav_reminders -> this.navController.navigate(R.id.nav_reminders)
				// Does nothing when there is no active subscription. The dialog's texts follow the
				// status. A positive button is added only when its label is non-empty, so Active,
				// FreeTrial and Expired show only Dismiss.
				R.id.nav_subscription_info -> {
					subscriptionStateViewModel.activeSubscription?.let {
						val expiryDateStr =
								it.expiryTimeMillis?.let {
									// The expiry is formatted only when expiryTimeMillis is
									// present.
									Date(it).dayString()
								}

						val tit: String
						val msg: String
						val pos: String
						when (it.accountStatus) {
							SubscriptionStatus.AccountStatus.Active,
							SubscriptionStatus.AccountStatus.FreeTrial -> {
								tit = "Subscription active"
								msg = "Your subscription is active until the next billing date: $expiryDateStr"
								pos = ""
							}
							SubscriptionStatus.AccountStatus.GracePeriod -> {
								tit = "Subscription in grace period"
								msg = "Your subscription is in grace period due to payment issues. You will keep getting premium features until  $expiryDateStr , after this date you will lose access to premium unless you fix your payment method"
								pos = "Fix Payment"
							}
							SubscriptionStatus.AccountStatus.Cancelled -> {
								tit = "Subscription cancelled"
								msg = "Your subscription was cancelled, you will keep having access to premium features until the expiration date: $expiryDateStr" +
										" .You can restore your subscription to keep enjoying premium features"
								pos = "Restore"
							}
							SubscriptionStatus.AccountStatus.Hold -> {
								tit = "Subscription on hold"
								msg = "There is a problem with your subscription. You need to fix your payment method to regain access to premium features"
								pos = "Fix Payment"
							}
							SubscriptionStatus.AccountStatus.Expired -> {
								tit = ""
								msg = ""
								pos = ""
							}
						}
						val dlg = MaterialAlertDialogBuilder(this@MainActivity)
								.setTitle(tit)
								.setMessage(msg)
								.setIcon(R.drawable.ic_info)
								.setNegativeButton("Dismiss") { dialog, _ -> dialog.dismiss() }
						if (pos.isNotEmpty()) {

							dlg.setPositiveButton(pos) { dialog, _ ->
								dialog.dismiss()
								billingActionsViewModel.openPlayStoreSubscriptionSettings()
							}
						}
						dlg.show()
					}
				}
				R.id.nav_remove_ads -> billingActionsViewModel.subscribeToRemoveAds()
				// Opens the plans screen only once subscriptionData has loaded; the data is passed
				// as Gson JSON. The analytics event is logged even when nothing opens.
				R.id.nav_subscribe_to_premium -> {
					subscriptionStateViewModel.subscriptionData.value?.let {
						SubscriptionActivity.startActivity(this, Gson().toJson(it), null)
					}
					firebaseAnalytics.logSingleParamEvent("consult_subscription_plans", "from_where", "drawer")
				}
				R.id.nav_priority_support -> {
					// Expects supportInfo to be loaded: the !! throws on a null value.
					PrioritySupportActivity.startActivity(this, subscriptionStateViewModel.supportInfo.value!!)
				}
				R.id.nav_fix_payment, R.id.nav_restore_subscription -> {
					billingActionsViewModel.openPlayStoreSubscriptionSettings()
				}
				R.id.nav_primetime_spot -> {
					OnboardingDialog(this)
							.addCustomInterface(PrimeTimeSpotFragment(), InterfaceData("Primetime Spot",
									"Select the suitable primetime spot for you", R.drawable.ic_prime_time))
							.create().show()

				}
				R.id.nav_settings -> {
					// Skips navigating when settings is already the current destination, so
					// settings is not stacked twice.
					if (!(navController.currentDestination != null && navController.currentDestination!!.id == menuItem.itemId)) {
						this.navController.navigate(R.id.action_go_to_settings)
					}
				}
				R.id.nav_rate -> IntentUtil.openAppPlayStore(this)
				R.id.nav_share -> {
					FirebaseAnalytics.getInstance(this).logNoParamsEvent("tell_a_friend")
					IntentUtil.shareApplication(this, "Tell a friend")
				}
				// The email subject is the app name, its version string and the suffix
				// "suggestions"; the support item below uses "support".
				R.id.nav_suggest -> {
					IntentUtil.composeEmail(this, Composer().setAddresses("support@mail.example")
							.showChooser(true)
							.setChooserTitle("Select Email App")
							.setSubject(getString(R.string.app_name)
									+ " " + getString(R.string.app_version) + ": suggestions"))
				}
				R.id.nav_support -> {
					IntentUtil.composeEmail(this, Composer().setAddresses("support@mail.example")
							.showChooser(true)
							.setChooserTitle("Select Email App")
							.setSubject(getString(R.string.app_name)
									+ " " + getString(R.string.app_version) + ": support"))
				}
				else -> return@setNavigationItemSelectedListener false
			}
			true
		}
	}

	private fun associateObservers() {
		// INVISIBLE, not GONE, keeps the progress bar's layout space, so the screen does not shift
		// when it toggles.
		uiViewModel.isLoading.observe(this) {
			findViewById<View>(R.id.globalLoadingProgressBar).visibility = when (it) {
				true -> View.VISIBLE
				false -> View.INVISIBLE
			}
		}

		uiViewModel.isMenuVisible.observe(this) {
			invalidateOptionsMenu()
		}

		// Rebuilds the collapsing header from each visibleContent value. Null values are ignored.
		// Later assignments override earlier ones, so the order of the blocks below matters.
		uiViewModel.visibleContent.observe(this) {
			if (it == null)
				return@observe
			findViewById<AppBarLayout>(R.id.appBar).visibility =
					if (it.visible) View.VISIBLE else View.GONE
			findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility =
					if (it.bottomNavigationVisible) View.VISIBLE else View.GONE
			findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(
					if (it.lockDrawer) DrawerLayout.LOCK_MODE_LOCKED_CLOSED
					else DrawerLayout.LOCK_MODE_UNLOCKED)
			// The banner shows only when it is requested and the container actually holds an ad
			// view. An empty container stays hidden even when bannerVisible is true.
			findViewById<FrameLayout>(R.id.adBannerContainer).visibility =
					if (it.bannerVisible && findViewById<FrameLayout>(R.id.adBannerContainer).childCount > 0)
						View.VISIBLE
					else
						View.GONE

			invalidateOptionsMenu()
			findViewById<TextView>(R.id.playlistName).visibility =
					if (MyPreferenceManager.isListApplied(this@MainActivity) &&
							it.menusState?.listNameVisible == true)
						View.VISIBLE
					else
						View.GONE

			// A null expanded flag counts as collapsed.
			findViewById<AppBarLayout>(R.id.appBar).setExpanded(it.expanded == true, it.animateExpansion)

			it.liveShow?.let { show ->
				findViewById<ImageButton>(R.id.setReminderButton).visibility = View.VISIBLE
				// The reminder button is activated when NotificationHelper reports a reminder for
				// this show. The click handler uses it.channel!!, so a live show needs a channel.
				findViewById<ImageButton>(R.id.setReminderButton).isActivated = NotificationHelper.isReminderScheduled(show, this@MainActivity)
				findViewById<ImageButton>(R.id.setReminderButton).setOnClickListener { view ->
					com.evrodex.tvguideengine.ui.showdetails.ShowReminders.reminderLogic(this@MainActivity, view, show, it.channel!!)
					showcaseRecurringReminder(this)
				}

				// The follow button is shown only for shows with a programmeId. Its followed state
				// loads in a coroutine, while the visibility is returned from this expression at
				// once.
				findViewById<ImageButton>(R.id.followShowButton).visibility = if (show.programmeId == null) View.GONE else {
					lifecycleScope.launch {
						loadFollowButtonForShow(this@MainActivity, show)
					}
					findViewById<ImageButton>(R.id.followShowButton).setOnClickListener {
						followLogic(
								this@MainActivity,
								show,
								findViewById<ImageButton>(R.id.followShowButton),
								lifecycleScope,
								subscriptionStateViewModel
						)
						showcaseRecurringReminder(this)
					}
					View.VISIBLE
				}
				// Badge choice: specialisation "film" shows Movie; otherwise a non-null
				// episodePositionInSeries shows Series; otherwise both badge views are hidden.
				if (show.specialisation == "film") {
					findViewById<ImageView>(R.id.movieBadge).visibility = View.VISIBLE
					findViewById<TextView>(R.id.movieText).visibility = View.VISIBLE
					findViewById<ImageView>(R.id.movieBadge).setImageResource(R.drawable.ic_movie)
					findViewById<TextView>(R.id.movieText).text = "Movie"
				} else {
					if (show.episodePositionInSeries != null) {
						findViewById<ImageView>(R.id.movieBadge).visibility = View.VISIBLE
						findViewById<TextView>(R.id.movieText).visibility = View.VISIBLE
						findViewById<ImageView>(R.id.movieBadge).setImageResource(R.drawable.ic_series)
						findViewById<TextView>(R.id.movieText).text = "Series"
					} else {
						findViewById<ImageView>(R.id.movieBadge).visibility = View.GONE
						findViewById<TextView>(R.id.movieText).visibility = View.GONE
					}
				}


				// The image URL is sized to the screen width. A show with no image passes an empty
				// string to PictureUrlBuilder.
				Glide.with(this)
					.load(
						PictureUrlBuilder(show.image ?: "").setWidth(displayMetrics.widthPixels).build()
					)
					.into(findViewById<ImageView>(R.id.liveShowImage))

				findViewById<ImageView>(R.id.imageGradientForeground).visibility = View.VISIBLE
				findViewById<ImageView>(R.id.liveShowImage).visibility = View.VISIBLE
			} ?: run {
				findViewById<ImageButton>(R.id.setReminderButton).visibility = View.GONE
				findViewById<ImageButton>(R.id.followShowButton).visibility = View.GONE
				findViewById<ImageView>(R.id.liveShowImage).visibility = View.GONE
				findViewById<ImageView>(R.id.movieBadge).visibility = View.GONE
				findViewById<TextView>(R.id.movieText).visibility = View.GONE
				findViewById<ImageView>(R.id.imageGradientForeground).visibility =
						View.GONE
			}

			// An episode overrides the live-show header. Its follow button becomes INVISIBLE, not
			// GONE, when it has no programmeId. Its preview image goes into the same ImageView,
			// and Glide replaces any earlier request on that target.
			if (it.episode != null) {
				if (it.episode?.programmeId != null) {
					lifecycleScope.launch {
						loadFollowButtonForEpisode(this@MainActivity, it)
					}
					findViewById<ImageButton>(R.id.followShowButton).visibility = View.VISIBLE
					// Builds a minimal Show from the episode for followLogic. The image!! requires
					// the episode to have an image when clicked.
					findViewById<ImageButton>(R.id.followShowButton).setOnClickListener { _ ->
						followLogic(
								this@MainActivity,
								Show(programmeId = it.episode!!.programmeId,
										title = it.episode!!.title,
										image = it.episode!!.image!!),
								findViewById<ImageButton>(R.id.followShowButton),
								lifecycleScope,
								subscriptionStateViewModel
						)
					}
				} else
					findViewById<ImageButton>(R.id.followShowButton).visibility = View.INVISIBLE
				Glide.with(this)
					.load(
						PictureUrlBuilder(it.episode!!.previewUrl).setWidth(displayMetrics.widthPixels).build()
					)
					.into(findViewById<ImageView>(R.id.liveShowImage))

				findViewById<TextView>(R.id.episodeTitleText).text = it.episode!!.title
				findViewById<TextView>(R.id.episodeTitleText).visibility = View.VISIBLE
				findViewById<ImageView>(R.id.imageGradientForeground).visibility = View.VISIBLE
				findViewById<ImageView>(R.id.liveShowImage).visibility = View.VISIBLE
			} else
				findViewById<TextView>(R.id.episodeTitleText).visibility = View.GONE

			// The final say on the gradient: it overrides the VISIBLE set in the live-show and
			// episode branches above.
			findViewById<ImageView>(R.id.imageGradientForeground).visibility =
					if (it.gradientVisible) View.VISIBLE else View.GONE
			findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title =
					it.title ?: getString(R.string.app_name)
			// Color.parseColor throws IllegalArgumentException for a malformed string. The status
			// bar and its scrim get a darker shade of the same color.
			it.primaryColor?.let {
				val parsedColor = Color.parseColor(it)
				findViewById<AppBarLayout>(R.id.appBar).setBackgroundColor(parsedColor)
				findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).setContentScrimColor(parsedColor)
				findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
						.setStatusBarScrimColor(ColorHelper.darker(parsedColor))
				window.statusBarColor = ColorHelper.darker(parsedColor)
			}
			// The default colors are applied only when there is no logo, and that branch runs
			// after primaryColor. Example: primaryColor set and logo null ends with the default
			// header background.
			it.logo?.let {
				val showPreview = findViewById<View>(R.id.showPreview)
				Glide.with(this@MainActivity)
					.asBitmap()
					.load(it)
					.diskCacheStrategy(
						DiskCacheStrategy.AUTOMATIC
					)
					.into(object : CustomTarget<Bitmap>() {
						override fun onResourceReady(
							resource: Bitmap,
							transition: Transition<in Bitmap>?
						) {
							// The menu is rebuilt after the bitmap arrives so items drawn over the
							// header match the new background.
							showPreview.background = BitmapDrawable(resources, resource)
							invalidateOptionsMenu()
						}

						// Nothing is cleared here, so the last bitmap stays as the background.
						override fun onLoadCleared(placeholder: Drawable?) {}
					})
			} ?: run {
				findViewById<AppBarLayout>(R.id.appBar)
					.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.colorHeaderBackground))
				findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
					.setContentScrimColor(ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))
				findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
					.setStatusBarScrimColor(
						ContextCompat.getColor(this@MainActivity, R.color.colorPrimaryDark)
					)
				window.statusBarColor =
					ColorHelper.darker(ContextCompat.getColor(this@MainActivity, R.color.colorPrimaryDark))
			}
		}
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		// Extras are handled before dynamic links, the same order as in onCreate.
		handleExteriorIntent(intent)
		handleDynamicLinks(intent, "onNewIntent")
	}

	/**
	 * Two intent shapes. With both channel_name and show_id, it navigates to details and returns.
	 * With only channelId, it pops the back stack, makes nav_detail the start destination and
	 * resets the graph with channel_id, so the detail screen becomes the root.
	 */
	private fun handleExteriorIntent(intent: Intent?) {
		val args = Bundle()
		if (intent?.extras?.getString("channel_name") != null && intent.extras?.getString("show_id") != null) {
			args.putString("channel_name", intent.extras?.getString("channel_name"))
			args.putString("show_id", intent.extras?.getString("show_id"))
			this.navController.navigate(R.id.action_go_to_details, args)
			return
		}
		intent?.getStringExtra("channelId")?.let {
			args.putString("channel_id", it)
			this.navController.popBackStack()
			this.navGraph.setStartDestination(R.id.nav_detail)
			this.navController.setGraph(this.navGraph, args)
		}
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		// MenuBuilder is the support library's menu class. Turning on optional icons makes icons
		// show in the overflow list.
		menuInflater.inflate(R.menu.menu_home, menu)
		if (menu is MenuBuilder) {
			menu.setOptionalIconsVisible(true)
		}
		return true
	}

	/**
	 * Rebuilt on each invalidateOptionsMenu call. Every == true check means a null visibleContent
	 * or menusState hides that item.
	 */
	override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
		menu?.findItem(R.id.action_include_radios)?.isChecked = MyPreferenceManager.includeRadios(this)
		// Radios can be shown only when the includes_radios resource is true; otherwise the item
		// is always hidden.
		menu?.findItem(R.id.action_include_radios)?.isVisible = if (resources.getBoolean(R.bool.includes_radios)) {
			uiViewModel.visibleContent.value?.menusState?.includeRadiosVisible == true 
		} else {
			false
		}
		// The list action also requires a known account status, so it stays hidden until billing
		// reports.
		menu?.findItem(R.id.action_list)?.isVisible = uiViewModel.visibleContent.value?.menusState?.listMenusVisible == true && subscriptionStateViewModel.accountStatus.value != null
		findViewById<TextView>(R.id.playlistName).text = MyPreferenceManager.getAppliedList(this@MainActivity)?.name
		findViewById<TextView>(R.id.playlistName).visibility =
				if (menu?.findItem(R.id.action_list)?.isVisible == true &&
						MyPreferenceManager.isListApplied(this@MainActivity) &&
						uiViewModel.visibleContent.value?.menusState?.listNameVisible == true)
					View.VISIBLE
				else
					View.GONE

		// Sorting is turned off while a custom list is applied. The stored sort item id is checked
		// every time.
		menu?.findItem(R.id.action_sort)?.isEnabled = !MyPreferenceManager.isListApplied(this@MainActivity)
		menu?.findItem(MyPreferenceManager.getSortStatusId(this@MainActivity))?.isChecked = true
		menu?.findItem(R.id.action_sort)?.isVisible = uiViewModel.visibleContent.value?.menusState?.sortMenuVisible == true

		menu?.findItem(R.id.action_provider)?.isVisible =
				this.requireProvider && uiViewModel.visibleContent.value?.menusState?.providerMenusVisible == true
		menu?.findItem(R.id.action_region)?.isVisible =
				this.requireRegions && uiViewModel.visibleContent.value?.menusState?.regionMenuVisible == true
		menu?.findItem(R.id.action_bbc_region)?.isVisible =
				this.requireRegions && uiViewModel.visibleContent.value?.menusState?.bbcRegionMenuVisible == true
		menu?.findItem(R.id.action_itv_region)?.isVisible =
				this.requireRegions && uiViewModel.visibleContent.value?.menusState?.itvRegionMenuVisible == true
		menu?.findItem(R.id.action_search)?.isVisible = uiViewModel.visibleContent.value?.menusState?.searchMenuVisible == true
		menu?.findItem(R.id.action_genre_order)?.isVisible = uiViewModel.visibleContent.value?.menusState?.genreOrderVisible == true

		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Items in the sort group are consumed here without further action. onSortChange below
		// persists a sort choice.
		if (item.groupId == R.id.group_sort) {
			return true
		}

		when (item.itemId) {
			R.id.action_include_radios -> {
				// value is set directly, not posted, because this runs on the main thread.
				item.isChecked = !item.isChecked
				MyPreferenceManager.setIncludeRadios(this, item.isChecked)
				this.uiViewModel.requestDataRefresh.value = true
			}

			R.id.action_genre_order -> {
				GenreOrderActivity.startActivity(this)
			}

			R.id.action_list -> {
				showMyListsDialog()
			}

			R.id.action_provider -> {
				val providers: Array<String> = resources.getStringArray(R.array.providers)
				// indexOf returns -1 when the stored provider is not in the array. A single-choice
				// dialog then preselects nothing.
				MaterialAlertDialogBuilder(this)
					.setTitle("Provider")
					.setSingleChoiceItems(
						R.array.providers,
						providers.indexOf(MyPreferenceManager.getProvider(applicationContext))
					) { dialog, which ->
						MyPreferenceManager.persistProvider(providers[which], applicationContext)
						dialog.dismiss()
						uiViewModel.requestDataRefresh.postValue(true)
						Toast.makeText(
							this,
							"Provider changed to ${providers[which]}",
							Toast.LENGTH_LONG
						).show()
						// Only provider changes are logged to analytics; the region dialogs below
						// just persist, refresh and show a toast.
						FirebaseAnalytics.getInstance(this).logEvent("select_provider", "provider_name" to providers[which])

					}
					.setNegativeButton("Cancel") { dialog, _ ->
						dialog.dismiss()
					}
					.create()
					.show()
			}
			R.id.action_region -> {
				val regions: Array<String> = resources.getStringArray(R.array.regions)
				MaterialAlertDialogBuilder(this).setTitle("Regions")
					.setSingleChoiceItems(
						regions,
						regions.indexOf(MyPreferenceManager.getRegion(applicationContext))
					) { dialog, which ->
						MyPreferenceManager.persistRegion(regions[which], applicationContext)
						dialog.dismiss()
						uiViewModel.requestDataRefresh.postValue(true)
						Toast.makeText(
							this,
							"Region changed to ${regions[which]}",
							Toast.LENGTH_LONG
						).show()
					}
					.setNegativeButton("Cancel") { dialog, _ ->
						dialog.dismiss()
					}
					.create()
					.show()
			}
			R.id.action_bbc_region -> {
				val regions: Array<String> = resources.getStringArray(R.array.bbc_regions)
				// Same flow as the region dialog, with its own array and stored value. The same
				// applies to the next dialog.
				MaterialAlertDialogBuilder(this).setTitle("BBC Region")
					.setSingleChoiceItems(
						R.array.bbc_regions,
						regions.indexOf(MyPreferenceManager.getBbcRegion(applicationContext))
					) { dialog, which ->
						MyPreferenceManager.persistBbcRegion(regions[which], applicationContext)
						dialog.dismiss()
						uiViewModel.requestDataRefresh.postValue(true)
						Toast.makeText(
							this,
							"Region changed to ${regions[which]}",
							Toast.LENGTH_LONG
						).show()
					}
					.setNegativeButton("Cancel") { dialog, _ ->
						dialog.dismiss()
					}
					.create()
					.show()
			}
			R.id.action_itv_region -> {
				val regions: Array<String> = resources.getStringArray(R.array.itv_regions)
				MaterialAlertDialogBuilder(this).setTitle("ITV Region")
					.setSingleChoiceItems(
						R.array.itv_regions,
						regions.indexOf(MyPreferenceManager.getItvRegion(applicationContext))
					) { dialog, which ->
						MyPreferenceManager.persistItvRegion(regions[which], applicationContext)
						dialog.dismiss()
						uiViewModel.requestDataRefresh.postValue(true)
						Toast.makeText(
							this,
							"Region changed to ${regions[which]}",
							Toast.LENGTH_LONG
						).show()
					}
					.setNegativeButton("Cancel") { dialog, _ ->
						dialog.dismiss()
					}
					.create()
					.show()
			}
			R.id.action_search -> {
				val intent = Intent(baseContext, SearchableActivity::class.java)
				// Request code 500 is matched in onActivityResult, which turns the chosen channel
				// or show into navigation.
				startActivityForResult(intent, 500)
				firebaseAnalytics.logSimpleEvent("search", "Start search view")
			}
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onSupportNavigateUp(): Boolean {
		val navController = findNavController(R.id.nav_host_fragment)
		// With the drawer layout set as openable, navigateUp on a top-level destination opens the
		// drawer. When it returns false, super handles the press.
		return navController.navigateUp(appBarConfiguration)
				|| super.onSupportNavigateUp()
	}

	private var toast: Toast? = null
	private var canExit = false

	/**
	 * Double press to exit, only on nav_home. The first press shows the toast and allows exit for
	 * 1000 ms. Example: presses at 0 ms and 600 ms exit; presses at 0 ms and 1200 ms just show the
	 * toast again.
	 */
	override fun onBackPressed() {
		if (navController.currentDestination != null
				&& navController.currentDestination!!.id == R.id.nav_home) {
			if (!canExit) {
				canExit = true
				toast?.show()
				// The Handler with no arguments uses the current thread's looper, which is the
				// main thread here.
				Handler().postDelayed({
					toast?.cancel()
					canExit = false
				}, 1000)
			} else {
				toast?.cancel()
				canExit = false
				super.onBackPressed()
			}
		} else
			super.onBackPressed()
	}

	override fun onStart() {
		super.onStart()
		// Resets the exit flag so a press from before the activity went to the background cannot
		// count as the first press.
		canExit = false
	}

	fun onSortChange(item: MenuItem) {
		// Picking the sort that is already checked changes nothing and does not refresh.
		if (item.isChecked) return

		MyPreferenceManager.persistSortStatus(item.itemId, applicationContext)

		item.isChecked = true

		uiViewModel.requestDataRefresh.postValue(true)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Called after super.onDestroy; a null manager is skipped.
		interAdManager?.destroy()
	}

	override fun onResume() {
		super.onResume()
		// Runs on each resume, so the update check repeats each time the screen comes to the
		// front.
		checkForAvailableUpdates()
	}

	/**
	 * Sends each result to its handler by request code. Codes that match no branch are ignored
	 * after super.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == 953) {
			// The result code is ignored: returning from the store's subscription page always
			// refreshes purchases.
			billingClientLifecycle.queryPurchases(true)
		} else if (requestCode == 500) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					val navArgs = Bundle()
					// A channel result opens details for the channel's first show. shows[0] must
					// exist and be an Id, or the cast or index throws.
					if (data.hasExtra("shallow_channel")) {
						val shallowChannel = data.getSerializableExtra(
								"shallow_channel"
						) as ShallowChannel
						navArgs.putSerializable(
								"channel",
								Channel(
										name = shallowChannel.name,
										logo = shallowChannel.logo
								)
						)
						navArgs.putString(
								"show_id",
								(shallowChannel.shows[0] as Id).id
						)
						this.navController.navigate(R.id.action_go_to_details, navArgs)
					} else if (data.hasExtra("shallow_show")) {
						val shallowShow = data.getSerializableExtra(
								"shallow_show"
						) as ShallowShow
						// programmeId is passed as null, so the occurrences screen gets only the
						// picture and title.
						navArgs.putString(
								"programmeId",
								null
						)
						navArgs.putString(
								"showPicture",
								shallowShow.image
						)
						navArgs.putString(
								"programmeTitle",
								shallowShow.title
						)
						this.navController.navigate(R.id.showOccurrencesFragment, navArgs)
					}
				}
			}
		} else if (requestCode == ListActivity.REQUEST_CODE) {
			// The lists screen's results. A refresh request means the lists changed, so data is
			// refreshed and the dialog reopened. An update carries one edited list.
			if (resultCode == ListActivity.RESULT_CODE_REQUEST_REFRESH) {
				uiViewModel.requestDataRefresh.postValue(true)
				invalidateOptionsMenu()
				showMyListsDialog()
			} else if (resultCode == ListActivity.RESULT_CODE_UPDATE_LIST) {
				// Returns when no list is attached. If the edited list is the applied one, it is
				// applied again, or cleared when it has no channels, and data is refreshed. The
				// list is saved either way. Example: the applied list edited down to zero channels
				// gets cleared.
				val selectedList = data?.extras?.getSerializable(ListActivity.KEY_EXTRA_LIST) as DBList?
						?: return
				if (selectedList.id == MyPreferenceManager.getAppliedList(this)?.id) {
					if (selectedList.channelNames.isEmpty())
						MyPreferenceManager.clearAppliedList(this)
					else
						MyPreferenceManager.applyList(this, selectedList)
					uiViewModel.requestDataRefresh.postValue(true)
					invalidateOptionsMenu()
				}
				ListDBRepository.getInstance().addList(selectedList)

				showMyListsDialog()
			}
		} else if (requestCode == 101) {
			// Logged for every result of request code 101. Only result code 102 with a sub_sku
			// extra goes on to a purchase.
			FirebaseAnalytics.getInstance(this).logNoParamsEvent("close_subscription_plans")
			if (resultCode == 102) {
				data?.extras?.getString("sub_sku")?.let {
					// Each known sku maps to one billing call: monthly or yearly premium, or
					// remove ads. Any other sku shows a toast.
					when (it) {
						"premium_version" -> billingActionsViewModel.subscribeToPremium(BillingPeriod.Monthly)
						"premium_version_yearly" -> billingActionsViewModel.subscribeToPremium(BillingPeriod.Yearly)
						"remove_all_ads" -> billingActionsViewModel.subscribeToRemoveAds()
						else -> Toast.makeText(this, "Unknown pack, try another one", Toast.LENGTH_SHORT).show()
					}
				} ?: run {
					logWTF("onActivityResult: sku must not be null")
					return
				}

			}
		} else if (requestCode == PrioritySupportActivity.REQUEST_CODE) {
			if (resultCode == PrioritySupportActivity.RESULT_CODE_SENT) {
				// The snackbar is shown 600 ms later on the drawer layout. It is skipped if
				// baseContext is null by then.
				Handler().postDelayed({
					if (baseContext == null)
						return@postDelayed
					showDismissibleSnackBar(
							findViewById<DrawerLayout>(R.id.drawerLayout),
							"Email sent successfully. Support team will treat your request soon.")
				}, 600)

			}
		} else if (requestCode == GenreOrderActivity.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Order saved", Toast.LENGTH_LONG).show()
				uiViewModel.requestDataRefresh.postValue(true)
			}
		} else if (requestCode == UPDATE_IMMEDIATE_REQUEST_CODE) {
		} else if (requestCode == UPDATE_FLEXIBLE_REQUEST_CODE) {
			// A flexible update that the user accepts only shows a toast and logs an event.
			if (resultCode == RESULT_OK) { //RESULT_OK: the user has confirmed downloading the update.
				Toast.makeText(this, "Update is downloading", Toast.LENGTH_LONG).show()
				firebaseAnalytics.logSimpleEvent("flexible_update_action", "accept_update")
			} else if (resultCode == RESULT_CANCELED) {
				//RESULT_CANCELED : the user has denied or cancelled the update.
				availableUpdateVersion?.let {
					// The version is stored only if one was recorded; the declined flag is set
					// either way.
					MyPreferenceManager.persistDeniedUpdateVersion(baseContext, it)
				}
				updateDeclinedByUser = true
				firebaseAnalytics.logSimpleEvent("flexible_update_action", "decline_update")
			}
		}
	}

	companion object {
		const val KEY_FILTER_CHANNELS = "channels_filter"
	}
}
