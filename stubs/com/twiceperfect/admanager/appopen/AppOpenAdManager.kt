// Stand-in for the maker's app-open ad manager (com.twiceperfect.admanager.appopen, not served). The app's
// ManagerFactory wraps the ad SDK; the manager follows the app's activities, loads an ad when the app comes to the
// foreground, and shows a loaded ad when the app comes back from the background (hot start), if the app's predicate
// allows it at that moment.
package com.twiceperfect.admanager.appopen

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.twiceperfect.debugging.DebuggingPolicy

enum class ShowAdStrategy {
    /** Show only when the app returns from the background, never on its first start. */
    OnHotStartOnly
}

interface LoadAdListener {
    fun onAdLoaded()

    fun onAdFailedToLoad(exception: Exception)
}

interface ShowAdListener {
    fun onAdShowed()

    fun onAdDismissed()

    fun onAdFailedToShow(exception: Exception)
}

/** One ad SDK's app-open ad, driven by the manager. */
interface ManagerFactory {
    var showAdStrategy: ShowAdStrategy
    var coldStartPostDelayMillis: Long
    var dismissAdWhenBackgrounded: Boolean
    val debuggingPolicy: DebuggingPolicy

    fun fetchAd(loadAdListener: LoadAdListener, activity: Activity)

    fun isAdAvailable(): Boolean

    fun showAd(showAdListener: ShowAdListener, activity: Activity)

    fun clearAd()
}

class AppOpenAdManager private constructor(private val factory: ManagerFactory) : Application.ActivityLifecycleCallbacks {
    private var predicate: () -> Boolean = { true }
    private var startedActivities = 0
    private var hasStarted = false
    private var loading = false
    private var showing = false

    /** Ads show only while [predicate] holds; it is asked at each start. */
    fun conditionalShowing(predicate: () -> Boolean) {
        this.predicate = predicate
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ > 0 || showing) return
        val hotStart = hasStarted
        hasStarted = true
        if (!predicate()) return
        if (hotStart && factory.showAdStrategy == ShowAdStrategy.OnHotStartOnly && factory.isAdAvailable()) show(activity)
        else fetch(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    private fun fetch(activity: Activity) {
        if (loading || factory.isAdAvailable()) return
        loading = true
        factory.fetchAd(object : LoadAdListener {
            override fun onAdLoaded() {
                loading = false
            }

            override fun onAdFailedToLoad(exception: Exception) {
                loading = false
            }
        }, activity)
    }

    private fun show(activity: Activity) {
        showing = true
        factory.showAd(object : ShowAdListener {
            override fun onAdShowed() {
            }

            override fun onAdDismissed() {
                showing = false
                factory.clearAd()
                fetch(activity)
            }

            override fun onAdFailedToShow(exception: Exception) {
                showing = false
                factory.clearAd()
            }
        }, activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    companion object {
        fun create(application: Application, factory: ManagerFactory) =
            AppOpenAdManager(factory).also { application.registerActivityLifecycleCallbacks(it) }
    }
}
