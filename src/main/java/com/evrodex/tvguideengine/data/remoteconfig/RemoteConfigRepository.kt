/*
 * Keeps four app settings (ads, in-app updates, app rating and general) parsed from JSON strings
 * held in Firebase Remote Config, and exposes them as properties that only this object can
 * reassign. On first access the init block sets the fetch interval and defaults, then parses
 * whatever values are active at that moment. The entry points synchronize and the two
 * ensureSynchronized methods share fetchAndActivateTask, so a caller arriving while a fetch is
 * running attaches to that fetch rather than starting another. After a successful fetch all four
 * configs are reparsed and isSynchronized becomes true.
 */
package com.evrodex.tvguideengine.data.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.AdConfig
import com.evrodex.tvguideengine.domain.domainmodel.AppRatingConfig
import com.evrodex.tvguideengine.domain.domainmodel.GeneralConfig
import com.evrodex.tvguideengine.domain.domainmodel.InAppUpdatesConfig
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object RemoteConfigRepository {

    private const val TAG = "RemoteConfigRepository"

    private const val KEY_IAU_CONFIG = "in_app_updates_config"
    private const val KEY_AD_CONFIG = "ad_config_v3"
    private const val KEY_APP_RATING_CONFIG = "app_rating_config"
    private const val KEY_GENERAL_CONFIG = "general_config"

    /**
     * 14400 seconds is 4 hours, the minimum gap Remote Config allows between network fetches;
     * fetches inside that window use values it already holds.
     */
    private const val FETCH_INTERVAL_SECONDS = 14400L

    var inAppUpdatesConfig: InAppUpdatesConfig = InAppUpdatesConfig()
        private set

    /**
     * Stays null until the first sync, and is replaced only when the previous task has completed,
     * so at most one fetch runs at a time through this object.
     */
    var fetchAndActivateTask: Task<Boolean>? = null

    var adConfig: AdConfig = AdConfig()
        private set

    var appRatingConfig: AppRatingConfig = AppRatingConfig()
        private set

    var generalConfig: GeneralConfig = GeneralConfig()
        private set

    /**
     * Set by the completion listeners: true after the latest observed fetch succeeded, false after
     * one failed; the ensureSynchronized methods return at once when it is true.
     */
    var isSynchronized = false

    init {
        val instance: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(FETCH_INTERVAL_SECONDS).build()
        instance.setConfigSettingsAsync(remoteConfigSettings)
        instance.setDefaultsAsync(R.xml.remote_config_defaults)
        loadAdConfig()
        loadInAppUpdatesConfig()
        loadAppRatingConfig()
        loadGeneralConfig()
    }

    /**
     * All four load methods follow one pattern: read the key's string, parse it with Gson and
     * assign it; if parsing throws, the exception is logged and the previous value (the
     * default-constructed object at first) is kept.
     */
    fun loadAppRatingConfig() {
        try {
            appRatingConfig = Gson().fromJson(
                FirebaseRemoteConfig.getInstance().getString(KEY_APP_RATING_CONFIG),
                AppRatingConfig::class.java
            )
        } catch (throwable: Exception) {
            Log.d(TAG, throwable.toString())
        }
    }

    fun loadInAppUpdatesConfig() {
        try {
            inAppUpdatesConfig = Gson().fromJson(
                FirebaseRemoteConfig.getInstance().getString(KEY_IAU_CONFIG),
                InAppUpdatesConfig::class.java
            )
        } catch (throwable: Exception) {
            Log.d(TAG, throwable.toString())
        }
    }

    fun loadAdConfig() {
        try {
            adConfig = Gson().fromJson(
                FirebaseRemoteConfig.getInstance().getString(KEY_AD_CONFIG),
                AdConfig::class.java
            )
        } catch (throwable: Exception) {
            Log.d(TAG, throwable.toString())
        }
    }

    fun loadGeneralConfig() {
        try {
            generalConfig = Gson().fromJson(
                FirebaseRemoteConfig.getInstance().getString(KEY_GENERAL_CONFIG),
                GeneralConfig::class.java
            )
        } catch (throwable: Exception) {
            Log.d(TAG, throwable.toString())
        }
    }

    /**
     * Reports through the callback whether the fetch succeeded. If an earlier task succeeded, the
     * callback gets true at once and nothing is fetched. Example: the first call finds null and
     * starts a task; a second call while it runs attaches a listener to that same task; a call
     * after a failed task finds it complete and starts a new one.
     */
    fun synchronize(synchronized: (isSuccessful: Boolean) -> Unit) {

        if (fetchAndActivateTask != null && fetchAndActivateTask!!.isSuccessful) {
            Log.d(TAG, "synchronize: already synchronized, returning existing value")
            synchronized(true)
            return
        } else {
            // A task that is neither successful nor complete is still running, so it is reused
            // rather than replaced.
            if (fetchAndActivateTask == null || (fetchAndActivateTask != null && fetchAndActivateTask!!.isComplete)) {
                Log.d(TAG, "synchronize: initiating a fetching task")
                // task doesn't exist or exists but has already been completed, so we create a new Task
                fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
            }else{
                Log.d(TAG, "synchronize: a task already exists, adding onComplete callback")
            }
        }

        // Every listener reloads all four configs before setting the flag and calling back, so the
        // callback sees fresh values; two callers on one task cause two reparses.
        fetchAndActivateTask?.addOnCompleteListener {
            if (it.isSuccessful) {
                Log.d(TAG, "synchronize: operation succeeded")
                loadAdConfig()
                loadInAppUpdatesConfig()
                loadGeneralConfig()
                loadAppRatingConfig()
                isSynchronized = true
                synchronized(true)
            } else {
                Log.d(TAG, "synchronize: operation failed !")
                isSynchronized = false
                synchronized(false)
            }
        }

    }

    /**
     * Suspends until a fetch completes and always resumes with this object, even when the fetch
     * fails, so callers must read isSynchronized to learn the outcome; the config properties keep
     * their earlier values after a failure.
     */
    suspend fun ensureSynchronized(): RemoteConfigRepository = suspendCancellableCoroutine { cont ->

        if (isSynchronized) {
            Log.d(TAG, "ensureSynchronized: already synchronized, returning existing value")
            cont.resume(this@RemoteConfigRepository)
            return@suspendCancellableCoroutine
        }

        // Covers a task that succeeded while isSynchronized was not yet set by its listener.
        if (fetchAndActivateTask != null && fetchAndActivateTask!!.isSuccessful) {
            Log.d(TAG, "synchronize: already synchronized, returning existing value")
            cont.resume(this@RemoteConfigRepository)
            return@suspendCancellableCoroutine
        } else {
            if (fetchAndActivateTask == null || (fetchAndActivateTask != null && fetchAndActivateTask!!.isComplete)) {
                Log.d(TAG, "synchronize: initiating a fetching task")
                // task doesn't exist or exists but has already been completed, so we create a new Task
                fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
            }else{
                Log.d(TAG, "synchronize: a task already exists, adding onComplete callback")
            }
        }

        fetchAndActivateTask?.addOnCompleteListener {
            if (it.isSuccessful) {
                Log.d(TAG, "synchronize: operation succeeded")
                loadAdConfig()
                loadInAppUpdatesConfig()
                loadGeneralConfig()
                loadAppRatingConfig()
                isSynchronized = true
            } else {
                Log.d(TAG, "synchronize: operation failed !")
                isSynchronized = false
            }
            // Resumed on both branches, so a failed fetch never throws into the coroutine.
            cont.resume(this@RemoteConfigRepository)
        }
    }

    /**
     * Callback form of the suspending version with the same three cases; ensured runs
     * synchronously when already synchronized, otherwise from the task's completion listener.
     */
    fun ensureSynchronized(ensured: (RemoteConfigRepository) -> Unit) {

        if (isSynchronized) {
            Log.d(TAG, "ensureSynchronized: already synchronized, returning existing value")
            ensured(this@RemoteConfigRepository)
            return
        }

        if (fetchAndActivateTask != null && fetchAndActivateTask!!.isSuccessful) {
            Log.d(TAG, "synchronize: already synchronized, returning existing value")
            ensured(this@RemoteConfigRepository)
            return
        } else {
            if (fetchAndActivateTask == null || (fetchAndActivateTask != null && fetchAndActivateTask!!.isComplete)) {
                Log.d(TAG, "synchronize: initiating a fetching task")
                // task doesn't exist or exists but has already been completed, so we create a new Task
                fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
            }else{
                Log.d(TAG, "synchronize: a task already exists, adding onComplete callback")
            }
        }

        fetchAndActivateTask?.addOnCompleteListener {
            if (it.isSuccessful) {
                Log.d(TAG, "synchronize: operation succeeded")
                loadAdConfig()
                loadInAppUpdatesConfig()
                loadGeneralConfig()
                loadAppRatingConfig()
                isSynchronized = true
            } else {
                Log.d(TAG, "synchronize: operation failed !")
                isSynchronized = false
            }
            // Called whether or not the fetch succeeded, matching the suspending version's resume.
            ensured(this@RemoteConfigRepository)
        }
    }

}
