/*
 * Decides whether and how to prompt for a Play in-app update. checkForAvailableUpdates first makes
 * sure RemoteConfigRepository has fetched and loaded its settings, reusing a finished or running
 * fetch. Only then does it pass the activity and its InAppUpdatesConfig to checkForUpdates. That
 * function queries the Play update info and branches on a priority from 1 to 5: 1 to 3 start a
 * flexible flow gated by staleness, user declines and a remembered denied version, while 4 and 5
 * start an immediate flow. monitorUpdateState attaches one install listener per activity that
 * drives a progress bar and completes downloaded updates.
 */
package com.evrodex.tvguideengine.extentions

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.InAppUpdatesConfig
import com.evrodex.tvguideengine.helper.MyPreferenceManager

/**
 * Request codes passed to startUpdateFlowForResult let the activity's result handling tell a
 * flexible flow from an immediate one.
 */
const val UPDATE_FLEXIBLE_REQUEST_CODE = 321
const val UPDATE_IMMEDIATE_REQUEST_CODE = 322
const val UPDATE_IMMEDIATE_IN_PROGRESS_REQUEST_CODE = 323

fun MainActivity.checkForAvailableUpdates() {
    RemoteConfigRepository.apply {
        // Both already-synchronized cases skip fetching and fall through to the update check
        // below, using the config already held by the repository.
        if (isSynchronized) {
            Log.d("RemoteConfigRepository", "ensureSynchronized: already synchronized, returning existing value")
        } else if (fetchAndActivateTask?.isSuccessful == true) {
            Log.d("RemoteConfigRepository", "synchronize: already synchronized, returning existing value")
        } else {
            // start a new fetch unless one is still running
            if (fetchAndActivateTask == null || fetchAndActivateTask?.isComplete == true) {
                Log.d("RemoteConfigRepository", "synchronize: initiating a fetching task")
                fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
            } else {
                Log.d("RemoteConfigRepository", "synchronize: a task already exists, adding onComplete callback")
            }
            // Every config section is loaded before isSynchronized is set. The update check then
            // runs whether the fetch succeeded or not; after a failure it uses whatever
            // inAppUpdatesConfig the repository already held.
            fetchAndActivateTask?.addOnCompleteListener {
                if (it.isSuccessful) {
                    Log.d("RemoteConfigRepository", "synchronize: operation succeeded")
                    loadAdConfig()
                    loadInAppUpdatesConfig()
                    loadGeneralConfig()
                    loadAppRatingConfig()
                    isSynchronized = true
                } else {
                    Log.d("RemoteConfigRepository", "synchronize: operation failed !")
                    isSynchronized = false
                }
                checkForUpdates(this@checkForAvailableUpdates, inAppUpdatesConfig)
            }
            // Returning here makes the update check run once, after the fetch completes, instead
            // of immediately with unloaded settings.
            return
        }
        checkForUpdates(this@checkForAvailableUpdates, this.inAppUpdatesConfig)
    }
}

/**
 * A new AppUpdateManager is created on each call. Only a success listener is attached, so a failed
 * update-info query produces no prompt.
 */
private fun checkForUpdates(activity: MainActivity, config: InAppUpdatesConfig) {
    val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo
    appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
        when {
            // Resuming an in-progress update uses config.updatePriority directly, regardless of
            // overridePriority. Priorities 4–5 reopen the immediate flow, 1–3 only reattach the
            // install monitor, and any other value does nothing.
            appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                when (config.updatePriority) {
                    in 4..5 -> {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            activity,
                            UPDATE_IMMEDIATE_REQUEST_CODE
                        )
                    }
                    in 1..3 -> {
                        activity.monitorUpdateState(appUpdateManager)
                    }
                }
            }
            // The when takes the first matching branch. A finished flexible download is installed
            // here before any new availability is considered.
            config.updatePriority in 1..3 && appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED -> {
                appUpdateManager.completeUpdate()
            }
            appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE -> {
                activity.availableUpdateVersion = appUpdateInfo.availableVersionCode()
                val udp: Int  //  expected values are 0..5 as stipulated by requirements of InAppUpdates
                // With overridePriority set, the remote-config priority replaces the one reported
                // by Play.
                udp = if (config.overridePriority) {
                    config.updatePriority
                } else {
                    appUpdateInfo.updatePriority()
                }

                // for flexible priorities, skip a version the user already denied
                if (udp in 1..3) {
                    val availableUpdateVersion = activity.availableUpdateVersion
                    val deniedUpdateVersion = MyPreferenceManager.retrieveDeniedUpdateVersion(activity)
                    // A null version code skips the comparison. Priorities 4 and 5 never reach
                    // this check, so immediate updates still prompt for a denied version.
                    if (availableUpdateVersion != null) {
                        if (availableUpdateVersion == deniedUpdateVersion) {
                            return@addOnSuccessListener // give up on this available update !
                        }
                    }
                }

                // A value of 0 or anything outside 1..5 falls into the empty else branch, and no
                // prompt is shown.
                when (udp) {
                    1 ->    // Flexible - low priority
                        if (!activity.updateDeclinedByUser) {
                            // Prompts only when the installed version is older than this many
                            // days; an equal or unknown count does not qualify.
                            val requiredStaleness: Int = config.priorityStaleness1
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                // A null staleness becomes -1. For example, with
                                // priorityStaleness1 = 3, four days prompts but three does not.
                                if ((appUpdateInfo.clientVersionStalenessDays() ?: -1) > requiredStaleness) {
                                    // The monitor is registered before the flow starts, so
                                    // download progress and auto-completion are tracked; repeated
                                    // calls are ignored by its guard flag.
                                    activity.monitorUpdateState(appUpdateManager)
                                    appUpdateManager.startUpdateFlowForResult(
                                        appUpdateInfo,
                                        AppUpdateType.FLEXIBLE,
                                        activity,
                                        UPDATE_FLEXIBLE_REQUEST_CODE
                                    )
                                }
                            }
                        }
                    2 ->    // Flexible - medium priority
                        if (!activity.updateDeclinedByUser) {
                            val requiredStaleness: Int = config.priorityStaleness2
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                // This matches priority 1 except that the threshold comes from
                                // priorityStaleness2.
                                if ((appUpdateInfo.clientVersionStalenessDays() ?: -1) > requiredStaleness) {
                                    activity.monitorUpdateState(appUpdateManager)
                                    appUpdateManager.startUpdateFlowForResult(
                                        appUpdateInfo,
                                        AppUpdateType.FLEXIBLE,
                                        activity,
                                        UPDATE_FLEXIBLE_REQUEST_CODE
                                    )
                                }
                            }
                        }
                    // No staleness requirement applies here. It prompts whenever a flexible update
                    // is allowed and updateDeclinedByUser is not set.
                    3 ->   // Flexible - high priority
                        if (!activity.updateDeclinedByUser) {
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                activity.monitorUpdateState(appUpdateManager)
                                appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.FLEXIBLE,
                                    activity,
                                    UPDATE_FLEXIBLE_REQUEST_CODE
                                )
                            }
                        }
                    4 -> { // Immediate, only once the installed version is more than 7 days old
                        // The threshold is a fixed 7 days, not read from config: 8 days qualifies
                        // and 7 does not.
                        var isStalenessOverX = false
                        try {
                            if (appUpdateInfo.clientVersionStalenessDays()!! > 7) {
                                isStalenessOverX = true
                            }
                        } catch (e: Exception) {
                            // A null staleness makes the !! throw. Its message is shown and
                            // isStalenessOverX stays false, so no prompt follows.
                            Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                        }
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) && isStalenessOverX) {
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,  // Update type specifies how the user is prompted for app downloads and installs: Immediate update flow in your app (AppUpdateType.IMMEDIATE)
                                activity,
                                UPDATE_IMMEDIATE_REQUEST_CODE
                            )
                        }
                    }
                    // Staleness, updateDeclinedByUser and the denied-version check are all
                    // bypassed at this priority.
                    5 ->    // Immediate for critical update
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                activity,
                                UPDATE_IMMEDIATE_REQUEST_CODE
                            )
                        }
                    else -> {
                    }
                }
            }
        }
    }
}

fun MainActivity.monitorUpdateState(appUpdateManager: AppUpdateManager) {
    // updateListenerRegistered lives on the activity, so each MainActivity instance registers at
    // most one listener, whichever manager is passed later.
    if (updateListenerRegistered) {
        return
    } else {
        // Each install-state change is handled here. DOWNLOADING shows the bar, any other status
        // hides it, and DOWNLOADED also triggers installation of the fetched update.
        appUpdateManager.registerListener { state ->
            val progressBar = findViewById<ProgressBar>(R.id.inAppUpdateProgressBar)
            if (state.installStatus() == InstallStatus.DOWNLOADING) {
                progressBar.visibility = View.VISIBLE
                // Percentage of bytes received: 2,500,000 of 10,000,000 bytes gives 25.
                progressBar.progress =
                    (state.bytesDownloaded().toDouble() / state.totalBytesToDownload() * 100).toInt()
            } else {
                progressBar.visibility = View.GONE
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    appUpdateManager.completeUpdate()
                }
            }
        }
        updateListenerRegistered = true
    }
}

fun MainActivity.showInstallSnackBar(appUpdateManager: AppUpdateManager) {
    // The snackbar stays until dismissed or acted on; its Install action calls completeUpdate on
    // the given manager.
    Snackbar.make(findViewById<DrawerLayout>(R.id.drawerLayout), "Download complete. Install update?", Snackbar.LENGTH_INDEFINITE)
        .setAction("Install") { appUpdateManager.completeUpdate() }
        .show()
}
