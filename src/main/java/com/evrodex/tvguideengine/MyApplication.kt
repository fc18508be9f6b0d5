/*
 * Sets up app-wide services when the process starts and hands out the shared API access token.
 * onCreate applies night mode, initializes Firebase, optionally arranges app-open ads, starts
 * analytics and ad SDKs, and initializes the repositories with a Retrofit service. It then
 * resolves the token and creates the notification channels. Token state lives in the
 * tokenSynchronized LiveData: resolveToken, updateToken and synchronizeToken move it through
 * Synchronizing to Success or Failure, getToken suspends callers until one of those arrives, and
 * invalidateToken resets it so the next getToken fetches again.
 */
package com.evrodex.tvguideengine

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryPerformance
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import com.google.firebase.messaging.FirebaseMessaging
import com.evrodex.common.getVersionInfo
import com.evrodex.common.logD
import com.evrodex.common.logEvent
import com.evrodex.common.logNoParamsEvent
import com.evrodex.tvguideengine.ads.AppOpenManagerFactory
import com.evrodex.tvguideengine.ads.NativeAdDispenser
import com.evrodex.tvguideengine.ads.NativeAdmobAdDispenser
import com.evrodex.tvguideengine.billing.BillingClientLifecycle
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.SubscriptionStatusRepository
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.TvGuideService
import com.evrodex.tvguideengine.data.customlists.ListDBRepository
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.twiceperfect.admanager.appopen.AppOpenAdManager
import com.twiceperfect.admanager.appopen.ShowAdStrategy
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class MyApplication: Application() {

    /**
     * Assigned in onCreate before resolveToken runs; authenticate and updateToken read it, so
     * neither may run earlier.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * getToken attaches observers with observeForever and removes each one once it sees Success or
     * Failure, so nothing holds a lifecycle owner.
     */
    private val tokenSynchronized = MutableLiveData<TokenResult>(null)
    /**
     * Set in onCreate from the package name and the app name, lowercased with spaces removed; for
     * example, package com.example and app name "TV Guide" give "com.example-tvguide".
     */
    var channelId: String? = null

    /**
     * Built lazily on first access, which is TvGuideRepository.initialize in onCreate. Every
     * request then carries the version headers, and responses go through a 20MB disk cache in
     * cacheDir.
     */
    internal val tvGuideWebService : TvGuideService by lazy {
        val cacheSize = (20 * 1024 * 1024).toLong() // 20MB
        val cache = Cache(cacheDir, cacheSize)
        // Read once when the lazy block runs, so the headers hold the version installed at that
        // moment.
        val currentPackageInfo = packageManager.getPackageInfo(packageName, 0)
        val connectionTimeout = 10L // 10 seconds

        val okHttpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                // addHeader appends, so a request that already has these headers would carry them
                // twice.
                val headers = request.newBuilder()
                    .addHeader("Version-Name", currentPackageInfo.versionName)
                    .addHeader("Version-Code", currentPackageInfo.versionCode.toString())
                    .build()

                chain.proceed(headers)
            }
            .cache(cache)
            .build()

        // Retrofit rejects a base URL that does not end in '/', so the R.string.host value must
        // end with one.
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(getString(R.string.host))
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)

        val retrofit = retrofitBuilder.build()
        retrofit.create(TvGuideService::class.java)
    }

    private var appOpenAdManager: AppOpenAdManager? = null

    /**
     * Each read calls getInstance again; nothing is stored in this class.
     */
    val billingClientLifecycle: BillingClientLifecycle
        get() = BillingClientLifecycle.getInstance(this)

    /**
     * Each read asks getInstance with the billing client, the subscription DAO and Firestore.
     */
    val subscriptionRepository: SubscriptionStatusRepository
        get() = SubscriptionStatusRepository.getInstance(
            billingClientLifecycle,
            AppDatabase.getDatabase(this).subscriptionStatus(),
            FirebaseFirestore.getInstance()
        )

    val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(applicationContext)
    }

    /**
     * Clears the repository's token and resets the state to null, so the next getToken starts a
     * new fetch. It uses setValue, so it must be called on the main thread.
     */
    fun invalidateToken() {
        TvGuideRepository.getInstance().invalidateAccessToken()
        tokenSynchronized.value = null
    }

    /**
     * Returns a cached Success at once. Otherwise it suspends until the state becomes Success,
     * which yields the token, or Failure, which yields an empty string.
     */
    suspend fun getToken(): String {
        val value = tokenSynchronized.value
        if (value is TokenResult.Success) {
            return value.freshToken
        }
        return suspendCancellableCoroutine { continuation ->
            if (tokenSynchronized.value != TokenResult.Synchronizing) {
                updateToken()
            }

            val observer = object : Observer<TokenResult?> {
                // Null and Synchronizing are ignored, so the continuation resumes exactly once, on
                // the first Success or Failure.
                override fun onChanged(result: TokenResult?) {
                    result?.let {
                        if (result is TokenResult.Success) {
                            continuation.resume(result.freshToken)
                            tokenSynchronized.removeObserver(this)
                        } else if (result is TokenResult.Failure) {
                            continuation.resume("")
                            tokenSynchronized.removeObserver(this)
                        }
                    }
                }

            }

            // LiveData requires observeForever on the main thread, so getToken must be called from
            // a main-thread coroutine.
            tokenSynchronized.observeForever(observer)
        }
    }

    /**
     * Night mode is set before super.onCreate, so every activity created later starts in the
     * stored mode.
     */
    override fun onCreate() {
        // set dark mode
        AppCompatDelegate.setDefaultNightMode(MyPreferenceManager.getDarkModePref(this))

        super.onCreate()

        // Initialize firebase: remote config (app-open ad) and messaging below need the default app
        FirebaseApp.initializeApp(this)

        // Runs only after FirebaseApp is initialized, because it reads RemoteConfigRepository.
        prepareAndShowAppOpenAd()

        // subscribe to the general topic
        FirebaseMessaging.getInstance().subscribeToTopic("general")

        handleInAppMessaging()

        FlurryAgent.Builder()
            .withDataSaleOptOut(false)
            .withCaptureUncaughtExceptions(true)
            .withIncludeBackgroundSessionsInMetrics(true)
            .withLogLevel(Log.VERBOSE)
            .withPerformanceMetrics(FlurryPerformance.ALL)
            .build(this, "YOUR_FLURRY_API_KEY")

        // Accessing tvGuideWebService here builds the lazy OkHttp and Retrofit stack during
        // startup.
        TvGuideRepository.initialize(tvGuideWebService)
        ListDBRepository.initialize(AppDatabase.getDatabase(this).listDao())

        // Must come before resolveToken, which reaches authenticate or updateToken.
        auth = FirebaseAuth.getInstance()

        // init fan
        AudienceNetworkAds.initialize(this)

        AdSettings.setIntegrationErrorMode( AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CALLBACK_MODE );
        // test device hash
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        // Firebase requires this call before any other use of the database instance, which is why
        // it precedes resolveToken.
        FirebaseDatabase.getInstance().setPersistenceEnabled(false)

        resolveToken()

        // create notification channels
        channelId = "$packageName-${getString(R.string.app_name).lowercase(Locale.getDefault()).replace(" ", "")}"
        // For the example above this gives "com.example-tvguide-reminders"; the next line gives
        // the "-general" variant.
        reminderChannelId = channelId + "-reminders"
        generalChannelId = channelId + "-general"

        // NotificationChannel exists only from API 26. Older devices get no channels, and the
        // channel id fields are still set above. Within this block, the channel under the bare
        // channelId is deleted, and only the suffixed ids are created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // delete old channel if any
            notificationManager.deleteNotificationChannel(channelId)

            // general notification channel
            val generalNotificationChannel = NotificationChannel(
                generalChannelId,
                getString(R.string.general_notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Android keeps a channel's sound, vibration and lights once it is created, so
            // changing these settings only affects a channel created under a new id.
            generalNotificationChannel.enableVibration(true)
            generalNotificationChannel.setSound(notificationSoundUri, audioAttributes)
            generalNotificationChannel.setShowBadge(true)
            generalNotificationChannel.enableLights(true)
            generalNotificationChannel.lightColor = Color.parseColor("#e8334a")
            generalNotificationChannel.description = "General notification channel"
            generalNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(generalNotificationChannel)

            // reminder notification channel
            val reminderNotificationChannel = NotificationChannel(
                reminderChannelId,
                getString(R.string.reminders_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            // Matches the general channel except for IMPORTANCE_HIGH, which lets reminders
            // interrupt more prominently than general messages.
            reminderNotificationChannel.enableVibration(true)
            reminderNotificationChannel.setSound(notificationSoundUri, audioAttributes)
            reminderNotificationChannel.setShowBadge(true)
            reminderNotificationChannel.enableLights(true)
            reminderNotificationChannel.lightColor = Color.parseColor("#e8334a")
            reminderNotificationChannel.description = "Notification channel for reminders"
            reminderNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(reminderNotificationChannel)
        }
    }

    private fun prepareAndShowAppOpenAd() {
        val remoteConfig = RemoteConfigRepository
        Log.d("MyApplication:","admobConfig: " + remoteConfig.adConfig.adMobConfig)
        Log.d("MyApplication:","appOpenConfig: " + remoteConfig.adConfig.appOpen)
        val appOpenConfig = remoteConfig.adConfig.appOpen
        // The ad manager is created only when remote config enables app-open ads, the user is not
        // premium and the dialog has been shown; otherwise appOpenAdManager stays null.
        if (appOpenConfig.enabled && !MyPreferenceManager.isPremiumUser(this) && MyPreferenceManager.dialogShown(this)) {
            appOpenAdManager = AppOpenAdManager.create(
                applicationContext as Application,
                // Create an AppOpenAdManager factory with ad display strategy and minimum background duration
                AppOpenManagerFactory(
                    // Set the ad display strategy to OnHotStartOnly
                    ShowAdStrategy.OnHotStartOnly,
                    // Set the minimum background duration to 1 second (1000 milliseconds)
                    1000L, remoteConfig.adConfig.adMobConfig.appOpenUnitId
                )
            ).apply {
                // The same two preference checks run again each time an ad would show, so a user
                // who becomes premium after startup stops seeing ads.
                conditionalShowing(predicate =
                    {
                        // Return true if the user is not a premium user and has seen the dialog
                        !MyPreferenceManager.isPremiumUser(this@MyApplication) && MyPreferenceManager.dialogShown(this@MyApplication)
                    })
            }
        }
    }

    /**
     * The state is set synchronously to Synchronizing, so a getToken call made before the posted
     * result arrives waits instead of starting its own fetch.
     */
    private fun resolveToken() {
        tokenSynchronized.value = TokenResult.Synchronizing
        val accessToken = MyPreferenceManager.getAccessToken(this)
        // A non-empty cached token is used without any network read. authenticate starts an
        // anonymous sign-in if needed, without waiting for it.
        if (isTokenValid(accessToken)) {
            authenticate()
            TvGuideRepository.getInstance().setAccessToken(accessToken)
            tokenSynchronized.postValue(TokenResult.Success(accessToken))
        } else {
            // The stored token is blanked before refetching, so a failed fetch leaves nothing
            // cached for the next start.
            MyPreferenceManager.persistAccessToken("", this)
            updateToken()
        }
    }

    /**
     * Only emptiness is checked: any non-empty string counts as valid.
     */
    private fun isTokenValid(accessToken: String) : Boolean {
        val result = accessToken.isNotEmpty()
        logD("resolveToken: cached token is valid: " + result)
        return result
    }

    private fun authenticate() {
        val user = auth.currentUser
        if (user == null) {
            auth.signInAnonymously()
        }
    }

    /**
     * Without a Firebase user, it signs in anonymously first and fetches only after a successful
     * sign-in; with a user, it fetches directly.
     */
    private fun updateToken() {
        val user = auth.currentUser
        if (user == null) {
            auth.signInAnonymously().addOnCompleteListener() { task ->
                if (task.isSuccessful) {
                    synchronizeToken()
                } else {
                    // Reported as a Failure so waiting getToken calls resume and the next one
                    // fetches again.
                    tokenSynchronized.postValue(TokenResult.Failure(null))
                    // Shown from the application context because no activity is available here.
                    Toast.makeText(
                        this, "Something went wrong, try again later", Toast.LENGTH_LONG ).show()                }
            }
        } else {
            synchronizeToken()
        }
    }

    /**
     * Uses setValue, so it runs on the main thread; the database reads the config/apiToken node
     * once and reports back through postValue.
     */
    private fun synchronizeToken() {
        logD("resolveToken: synchronizing token from network")
        tokenSynchronized.value = TokenResult.Synchronizing
        // read the api token once
        FirebaseDatabase.getInstance().getReference("config/apiToken").addListenerForSingleValueEvent(object : ValueEventListener {
            // The persisted token is left as it was; waiting getToken calls resume with an empty
            // string.
            override fun onCancelled(error: DatabaseError) {
                tokenSynchronized.postValue(TokenResult.Failure(error))
                logD("resolveToken: synchronizing token failed -> ${error.message}")
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // If the node is missing or not a string, the cast throws and data stays empty.
                // Success is then posted with an empty token, and that empty token is also
                // persisted.
                var data = ""
                try {
                    data = snapshot.value as String
                } catch (exc: Exception) {
                }

                logD("resolveToken: synchronizing token succeeded !")

                TvGuideRepository.getInstance().setAccessToken(data)

                // persist the token
                MyPreferenceManager.persistAccessToken(data, this@MyApplication)

                tokenSynchronized.postValue( TokenResult.Success(data) )
            }

        })
    }

    // general notification channel id
    lateinit var generalChannelId: String

    // reminders channel id
    lateinit var reminderChannelId: String

    /**
     * native ad dispenser for admob
     */
    var nativeAdmobDispenser: NativeAdmobAdDispenser? = null

    /**
     * native ad dispenser for facebook ads
     */
    var nativeAdDispenser: NativeAdDispenser? = null

    /**
     * handle in-app messaging
     */
    private fun handleInAppMessaging() {
        // in-app message impression
        FirebaseInAppMessaging.getInstance().addImpressionListener { inAppMessage ->
            val data = inAppMessage.data
            // data may be null, in which case the rating check below is simply false.
            Log.d("InAppMessaging", "Dialog Impression triggered")

            if( data?.get("dialog_type") == "rating" ) {
                FirebaseAnalytics.getInstance(this).logNoParamsEvent("show_rate_dialog")
                Log.d("InAppMessaging", "Rate dialog shown")
            }
        }

        // in-app message click
        FirebaseInAppMessaging.getInstance().addClickListener { _, action ->
            Log.d("InAppMessaging", "Action triggered")

            // If parsing throws, actionUri stays null and the /rate check below does not match.
            var actionUri: Uri? = null

            try {
                Log.d("InAppMessaging", "Url parsed successfully")
                actionUri = Uri.parse(action.actionUrl)
            } catch (exc: Exception) {
                Log.d("InAppMessaging", "Url parse error")
            }

            // Only the path is compared, so any host or scheme whose path is exactly /rate counts
            // as a rate action.
            if( actionUri?.path == "/rate" ) {
                Log.d("InAppMessaging", "Rate dialog action")

                // log rate click event
                val version = getVersionInfo(applicationContext)

                // A missing version pair is logged as empty strings rather than skipping the
                // event.
                FirebaseAnalytics.getInstance(this).logEvent(
                    "rate_the_app",
                    "app_version_name" to ( version?.first ?: "" ),
                    "app_version_code" to ( version?.second?.toString() ?: "" )
                )

            }
        }
    }

    /**
     * Token state held by tokenSynchronized. Null there means no token and no fetch in flight. A
     * Failure has no DatabaseError when the sign-in before the fetch failed.
     */
    sealed class TokenResult {
        /**
         * freshToken can be an empty string when the database value was missing or not a string.
         */
        class Success(val freshToken: String): TokenResult()
        /**
         * Set before a fetch starts, and seen by getToken as a signal to wait without triggering
         * another fetch.
         */
        object Synchronizing: TokenResult()
        class Failure(val err: DatabaseError?): TokenResult()
    }
}
