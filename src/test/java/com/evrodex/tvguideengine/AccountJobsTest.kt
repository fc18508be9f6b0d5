/*
 * Robolectric tests that drive MainActivity through settings, buying a plan, a stored subscription
 * lapsing, priority support, ads, the rating and update checks, and incoming links. Each test
 * starts through start(), which launches via AppRun and waits until the account reads Free. buy()
 * turns the user premium by writing the server's record for token tok-1 to Firestore, handing a
 * matching Purchase to the billing lifecycle, and then waiting for premium. tap() fires drawer
 * items through the NavigationView menu. screen() waits for a navigation destination and then
 * returns the nav host's primary fragment, which pref() reads preferences from.
 */
package com.evrodex.tvguideengine

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.evrodex.tvguideengine.billing.AccountType
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.server.TvGuideServer
import com.evrodex.tvguideengine.ui.prioritysupport.PrioritySupportActivity
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity
import com.google.android.material.navigation.NavigationView
import com.google.firebase.firestore.FirebaseFirestore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The account and app jobs (J19-J24) as a user drives them from the app's start, a free user unless a test buys. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A getter rather than a stored value, so each use returns the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test so the launch skips the first-run dialog, which would otherwise cover
     * the screens these tests tap.
     */
    @Before
    fun onboardingDone() = MyPreferenceManager.markDialogAsShown(app)

    /**
     * Stops the server that AppRun.launch starts, so the next test can start it again on the port
     * of the host setting.
     */
    @After
    fun stopServer() = TvGuideServer.stop()

    /**
     * Waiting for Free means billing has reported. settle here uses its 20-second default and
     * returns quietly on timeout, so the later assertions are what fail.
     */
    private fun start(): MainActivity = AppRun.launch().get()
        .also { a -> AppRun.settle(a) { a.subscriptionStateViewModel.accountStatus.value == AccountType.Free } }

    /**
     * Reads drawer items so tests can check their titles and visibility as the account status
     * changes.
     */
    private fun MainActivity.item(id: Int): MenuItem = findViewById<NavigationView>(R.id.navView).menu.findItem(id)

    private fun MainActivity.tap(id: Int) {
        // Runs the item's action through the menu, the same handler a tap reaches, without opening
        // the drawer.
        findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(id, 0)
        // With no condition and a 1-second limit, settle runs about five ticks of 100 ms idle plus
        // 100 ms sleep. It needs 20 unchanged ticks to stop early, so it always uses the whole
        // second.
        AppRun.settle(this, 1_000)
    }

    private fun MainActivity.screen(id: Int): Fragment {
        // Waits up to 5 s. If the destination never arrives, the assertEquals below fails and
        // shows the destination that was reached.
        AppRun.settle(this, 5_000) { navController.currentDestination?.id == id }
        assertEquals(id, navController.currentDestination?.id)
        // The current screen is the nav host's primaryNavigationFragment in its child fragment
        // manager. The !! fails the test if no screen is showing.
        return supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
    }

    /**
     * The cast fails if the screen is not a preference screen, and the !! fails if the key is
     * absent.
     */
    private fun Fragment.pref(key: String) = (this as PreferenceFragmentCompat).findPreference<Preference>(key)!!

    /**
     * Clicks the row at the given position in the latest AlertDialog's list. getChildAt only finds
     * rows that are laid out on screen.
     */
    private fun choose(position: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        .run { performItemClick(getChildAt(position), position, 0) }

    /**
     * The texts of the latest dialog, whether or not it is still showing.
     */
    private fun dialogTexts() = AppRun.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /** The plans as the store would describe them. */
    private val skus = listOf("premium_version" to "P1M", "premium_version_yearly" to "P1Y").associate { (sku, period) ->
        sku to SkuDetails("""{"productId":"$sku","type":"subs","title":"Premium $period (TV Guide)","description":"",
            "price":"£1.99","price_amount_micros":1990000,"price_currency_code":"GBP","subscriptionPeriod":"$period"}""")
    }

    /** A purchase as Play Billing reports it, with the state the store's server records for it (0 active, 1 grace). */
    private fun MainActivity.buy(status: Int) {
        // Writes the subscription record under document tok-1, the token that the Purchase below
        // also carries. The record has expiryTimeMillis 1 and the given accountStatus.
        FirebaseFirestore.getInstance().run {
            runBatch { it.set(collection("subscriptions").document("tok-1"), mapOf("purchaseToken" to "tok-1",
                "orderId" to "GPA.1", "sku" to "premium_version", "expiryTimeMillis" to 1L, "accountStatus" to status)) }
        }
        (application as MyApplication).billingClientLifecycle.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(Purchase(
                """{"orderId":"GPA.1","purchaseToken":"tok-1","productId":"premium_version","acknowledged":true}""", "s")))
        // Waits up to 10 s. buy() makes no assertion itself, so callers fail on their next check
        // if premium never arrives.
        AppRun.settle(this, 10_000) { subscriptionStateViewModel.isSubscribedToPremium }
    }

    @Test
    fun settingsSaveAndTakeEffect() {
        // Free user: the subscription preference still offers the purchase, compared with the
        // grace-period title checked in plansPurchaseAndAccountStatus.
        val a = start()
        a.tap(R.id.nav_settings)
        var settings = a.screen(R.id.nav_settings)
        assertEquals("Subscribe to premium", settings.pref("subscription").title)
        settings.pref("manageNotifications").performClick()
        // nextStartedActivity removes and returns the most recent started intent.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        settings.pref("time_format").performClick()
        choose(0) // 12 hour
        settings.pref("home_tab").performClick()
        choose(1) // Timeline
        settings.pref("privacy").performClick()
        a.screen(R.id.privacyPolicyFragment)
        assertEquals(a.getString(R.string.privacy_url), shadowOf(a.findViewById<WebView>(R.id.privacyView)).lastLoadedUrl)
        // Opens a real HTTP connection to the privacy page, so this step needs network access and
        // a 200 response.
        assertEquals(200, (URL(a.getString(R.string.privacy_url)).openConnection() as HttpURLConnection).responseCode)
        a.onBackPressed()
        // onBackPressed returns from the privacy page, so screen() waits for settings again before
        // the developer menu is opened.
        a.screen(R.id.nav_settings).pref("dev_menu").performClick()
        val dev = a.screen(R.id.nav_settings_dev)
        dev.pref("priority_support").performClick()
        assertNull(shadowOf(a).nextStartedActivity) // premium only
        dev.pref("premium_congrats").performClick()
        // The congratulations dialog can be shown from the developer menu even for a free user.
        assertTrue("Congratulations !" in dialogTexts())
        ShadowDialog.getLatestDialog().dismiss()
        // Two backs leave the developer screen and then settings. The 12-hour choice made above
        // should then appear as " am - " or " pm - " in the home rows.
        a.onBackPressed()
        a.onBackPressed()
        AppRun.settle(a, 5_000) { AppRun.texts(a.window.decorView).any { " am - " in it || " pm - " in it } }
        assertTrue(AppRun.texts(a.window.decorView).any { " am - " in it || " pm - " in it })

        // A second activity, built directly, opens on Timeline because home_tab position 1 was
        // saved. The server from start() is still running.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        again.screen(R.id.nav_timeline)
        again.tap(R.id.nav_settings)
        settings = again.screen(R.id.nav_settings)
        // auto_theme is clicked before enable_dark_mode. The two asserts then expect night mode
        // YES both applied to AppCompatDelegate and stored in preferences.
        settings.pref("auto_theme").performClick()
        settings.pref("enable_dark_mode").performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, MyPreferenceManager.getDarkModePref(app))
    }

    @Test
    fun plansPurchaseAndAccountStatus() {
        val a = start()
        (a.application as MyApplication).billingClientLifecycle.skusWithSkuDetails.postValue(skus)
        AppRun.settle(a, 2_000) { a.subscriptionStateViewModel.subscriptionData.value != null }
        a.tap(R.id.nav_subscribe_to_premium)
        // The plans screen was started for a result. Robolectric does not run it, so the test
        // builds it from that intent.
        val request = shadowOf(a).nextStartedActivityForResult
        val plans = Robolectric.buildActivity(SubscriptionActivity::class.java, request.intent).setup().get()
        AppRun.settle(plans, 1_000)
        // Each title "Premium P1M (TV Guide)" is expected on screen as "Premium P1M " with a
        // trailing space, so the app name in brackets is removed from the shown title.
        assertTrue(AppRun.texts(plans.window.decorView).containsAll(listOf("Premium P1M ", "Premium P1Y ")))
        // Position 1 is the second plan, the yearly one.
        plans.findViewById<RecyclerView>(R.id.subscriptionRecycler).findViewHolderForAdapterPosition(1)!!
            .itemView.findViewById<View>(R.id.subscribeButton).performClick()
        // Hands the plans screen's result back to MainActivity, as Android would on finishing it.
        shadowOf(a).receiveResult(request.intent, shadowOf(plans).resultCode, shadowOf(plans).resultIntent)
        AppRun.settle(a, 1_000)
        // The only sign of the purchase request is the BillingLifecycle log line.
        assertTrue(ShadowLog.getLogsForTag("BillingLifecycle").any { "launchBillingFlow" in it.msg }) // no store here

        // Status 1 is the grace state.
        a.buy(1)
        assertTrue("Congratulations !" in dialogTexts())
        assertEquals("Grace Period", a.item(R.id.nav_subscription_info).title)
        // In grace, Fix payment and Priority support show and both purchase entries hide.
        assertTrue(a.item(R.id.nav_fix_payment).isVisible && a.item(R.id.nav_priority_support).isVisible)
        assertFalse(a.item(R.id.nav_subscribe_to_premium).isVisible || a.item(R.id.nav_restore_subscription).isVisible)
        a.tap(R.id.nav_fix_payment)
        // Fix payment opens the store's subscriptions page for this sku and package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=premium_version&package=${a.packageName}",
            shadowOf(a).nextStartedActivityForResult.intent.dataString)
        a.tap(R.id.nav_settings)
        assertEquals("Fix payment method", a.screen(R.id.nav_settings).pref("subscription").title)
    }

    @Test
    fun storedPremiumLapsesWhenTheStoreReportsNoPurchase() {
        val dao = AppDatabase.getDatabase(app).subscriptionStatus()
        // An active yearly subscription is stored locally before launch, with no matching purchase
        // from the store.
        runBlocking { dao.updateSubscriptions(listOf(SubscriptionStatus("t0", "GPA.0", "premium_version_yearly", null,
            SubscriptionStatus.AccountStatus.Active))) }
        // start() waits for Free, so if the stored premium never lapsed it would wait its full 20
        // s before the checks below fail.
        val a = start()
        assertTrue(a.item(R.id.nav_subscribe_to_premium).isVisible)
        // The local subscriptions table is emptied once the store reports no purchase.
        assertTrue(runBlocking { dao.getAll() }.isEmpty())
    }

    @Test
    fun prioritySupportSendsThroughTheServer() {
        val a = start()
        // A free user has no priority support entry; buy(0) makes the account active.
        assertFalse(a.item(R.id.nav_priority_support).isVisible)
        a.buy(0)
        a.tap(R.id.nav_priority_support)
        val request = shadowOf(a).nextStartedActivityForResult
        // Builds the form from the intent MainActivity started it with, as with the plans screen.
        val form = Robolectric.buildActivity(PrioritySupportActivity::class.java, request.intent).setup().get()
        form.findViewById<EditText>(R.id.emailEditText).setText("viewer@mail.example")
        form.findViewById<EditText>(R.id.subjectEditText).setText("Missing channel")
        form.findViewById<EditText>(R.id.messageEditText).setText("Where is it?")
        form.findViewById<View>(R.id.sendButton).performClick()
        // Waits up to 10 s for the form to send and finish.
        AppRun.settle(form, 10_000) { form.isFinishing }
        assertEquals(PrioritySupportActivity.RESULT_CODE_SENT, shadowOf(form).resultCode)
        // The form's result goes back with no data intent; only the result code matters.
        shadowOf(a).receiveResult(request.intent, shadowOf(form).resultCode, null)
        // MainActivity confirms the sent result on screen with a message starting "Email sent
        // successfully".
        AppRun.settle(a, 3_000) { AppRun.texts(a.window.decorView).any { it.startsWith("Email sent successfully") } }
        assertTrue(AppRun.texts(a.window.decorView).any { it.startsWith("Email sent successfully") })
    }

    @Test
    fun adsForFreeUsersOnly() {
        val a = start()
        // Waits for both the interstitial manager and the native ad dispenser, since the checks
        // below use both.
        AppRun.settle(a, 5_000) { a.interAdManager?.enabled == true && a.nativeAdDispenser != null }
        val banner = a.findViewById<FrameLayout>(R.id.adBannerContainer)
        // One child in the banner container means a banner was added for the free user.
        assertEquals(1, banner.childCount)
        // the ads never fill: opening shows (cost high, three times past the trigger) still opens their screens
        repeat(3) {
            // Each round waits for a row from liveRow, which returns null until home is the
            // destination again after the back press.
            AppRun.settle(a) { liveRow(a) != null }
            liveRow(a)!!.performClick()
            // Waits for navigation away from home, then requires that the destination is the
            // detail screen.
            AppRun.settle(a, 5_000) { a.navController.currentDestination?.id != R.id.nav_home }
            assertEquals(R.id.nav_detail, a.navController.currentDestination?.id)
            a.onBackPressed()
        }
        a.buy(0)
        AppRun.settle(a, 5_000) { a.interAdManager?.enabled == false } // once the remote config is ready again
        assertFalse(a.interAdManager!!.enabled)
        // After premium, the banner is removed from its container and the native dispenser is
        // cleared.
        assertEquals(0, banner.childCount)
        assertNull(a.nativeAdDispenser)
        assertTrue(MyPreferenceManager.isPremiumUser(a)) // the app-open ad's condition
    }

    /** The first row of the shown list of Live now. */
    private fun liveRow(a: MainActivity): View? {
        // Depth-first search for the first shown RecyclerView that has children. Hidden lists and
        // empty ones are skipped.
        fun list(v: View): RecyclerView? = when {
            v is RecyclerView && v.isShown && v.childCount > 0 -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { list(v.getChildAt(it)) }
            else -> null
        }
        // Returns null away from home, so callers wait out the back navigation.
        return if (a.navController.currentDestination?.id != R.id.nav_home) null
        else list(a.window.decorView)?.findViewHolderForAdapterPosition(0)?.itemView
    }

    @Test
    fun ratingPromptAndUpdateCheck() {
        // two earlier uses, the first three days ago: this start is the third, as the rating config asks
        app.getSharedPreferences("rating_manager", 0).edit().putInt("use_times", 2)
            .putLong("first_use_time", System.currentTimeMillis() - 3 * 86_400_000L).commit()
        // The controller is kept so the test can pause and resume the activity later.
        val controller = AppRun.launch()
        val a = controller.get()
        // Waits up to 8 s for any started service, then requires that it is the Play in-app review
        // bind.
        AppRun.settle(a, 8_000) { shadowOf(app).peekNextStartedService() != null }
        assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE", shadowOf(app).nextStartedService.action)
        // Play Core is asked for an update on each resume; it has none here, and no update flow starts
        val asked = { ShadowLog.getLogsForTag("PlayCore").count { "AppUpdateService" in it.msg } }
        // asked counts PlayCore log lines that mention AppUpdateService, one for each update
        // check.
        AppRun.settle(a, 3_000) { asked() > 0 }
        val before = asked()
        // One pause and resume must add exactly one more check, which the assertEquals below
        // counts.
        controller.pause().resume()
        AppRun.settle(a, 3_000) { asked() > before }
        assertEquals(before + 1, asked())
        // With no update offered, no update flow is started for a result and the progress bar
        // stays gone.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertEquals(View.GONE, a.findViewById<View>(R.id.inAppUpdateProgressBar).visibility)
    }

    @Test
    fun linksAndIntentsOpenTheirScreens() {
        val controller = AppRun.launch()
        val a = controller.get()
        // Waits only for some account status, free or premium, before links are sent.
        AppRun.settle(a) { a.subscriptionStateViewModel.accountStatus.value != null }
        // Delivers the intent to the running activity as a new intent, then settles for 1 s.
        fun open(intent: Intent) = controller.newIntent(intent).also { AppRun.settle(a, 1_000) }
        fun link(path: String) = open(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://links.example/?link=" + Uri.encode("http://tvguide.example$path"))))
        // Reads string arguments of the current back-stack entry, the destination the link opened.
        fun args(key: String) = a.navController.currentBackStackEntry?.arguments?.getString(key)

        // The app link is encoded into the link parameter of the outer URL. Its path and query
        // choose the screen and its arguments.
        link("/nav/show?showId=s1&channelName=First London")
        assertEquals(R.id.nav_detail, a.navController.currentDestination?.id)
        assertEquals("s1" to "First London", args("show_id") to args("channel_name"))
        link("/rate")
        assertEquals("market://details?id=${a.packageName}", shadowOf(a).nextStartedActivity.dataString)
        link("/subscribe") // the plans screen opens once the plans are known, and only once
        // Posts the plans twice. One SubscriptionActivity start, then none, shows it opens once.
        repeat(2) { (a.application as MyApplication).billingClientLifecycle.skusWithSkuDetails.postValue(skus); AppRun.settle(a, 500) }
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertNull(shadowOf(a).nextStartedActivity)
        // An intent with only show_id and channel_name extras opens showDetailsFragment, not the
        // nav_detail screen the link opened.
        open(Intent().putExtra("channel_name", "First London").putExtra("show_id", "s2"))
        assertEquals(R.id.showDetailsFragment, a.navController.currentDestination?.id)
        assertEquals("s2", args("show_id"))

        // A fresh activity whose start intent carries channelId opens nav_detail with that value
        // as channel_id.
        val channel = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("channelId", "First London")).setup().get()
        assertEquals(R.id.nav_detail, channel.navController.currentDestination?.id)
        assertEquals("First London", channel.navController.currentBackStackEntry?.arguments?.getString("channel_id"))
    }
}
