// Stand-in for the maker's interstitial ad manager (com.twiceperfect.admanager.interstitial, not served). The app's
// ManagerFactory subclasses wrap an ad SDK; the manager counts the cost of the user's actions and, once the count
// reaches the factory's triggerCount, shows a loaded ad and runs the action when the ad is dismissed. It starts
// loading when the count comes within preloadThreshold of the trigger.
package com.twiceperfect.admanager.interstitial

import android.app.Activity
import com.twiceperfect.debugging.DebuggingPolicy

/** What the manager hears from the factory's ad. */
interface AdListener {
    fun onAdLoaded()

    fun onAdDisplayed()

    fun onAdDismissed()

    fun onAdLoadingFailed(exception: Exception)
}

/** One ad SDK's interstitial, driven by the manager: created, loaded, shown, then cleared or destroyed. */
abstract class ManagerFactory {
    /** The action cost at which an ad is shown. */
    abstract val triggerCount: Int

    /** Show the ad as soon as it loads when the trigger was reached before it had loaded. */
    abstract var instantAdDisplaying: Boolean

    /** Load the next ad as soon as one is dismissed. */
    abstract var successiveLoading: Boolean

    /** How far below the trigger the count must come for loading to start. */
    abstract var preloadThreshold: Int
    abstract var debuggingPolicy: DebuggingPolicy

    abstract fun createAd()

    abstract fun loadAd(adListener: AdListener)

    abstract fun showAd()

    abstract fun clearAd()

    abstract fun destroyAd()
}

class InterstitialAdManager private constructor(private val factory: ManagerFactory) : AdListener {
    /** Off until the app turns it on; while off, actions are not counted and no ad loads or shows. */
    var enabled = false

    private var count = 0
    private var loading = false
    private var loaded = false
    private var showing = false
    private var afterAd: (() -> Unit)? = null

    /**
     * Counts an action of this cost. If that reaches the trigger and an ad is loaded, the ad is shown and [onDone], when
     * given, runs once the ad is dismissed: the return value is then [onDone]. Otherwise the return value is null and
     * the caller runs its action itself.
     */
    fun requestAd(cost: Int, onDone: (() -> Unit)? = null): (() -> Unit)? {
        if (!enabled || showing) return null
        count += cost
        if (count >= factory.triggerCount && loaded) {
            afterAd = onDone
            show()
            return onDone
        }
        if (count >= factory.triggerCount - factory.preloadThreshold) load()
        return null
    }

    fun destroy() {
        enabled = false
        afterAd = null
        factory.clearAd()
        factory.destroyAd()
    }

    private fun load() {
        if (loading || loaded) return
        loading = true
        factory.createAd()
        factory.loadAd(this)
    }

    private fun show() {
        count = 0
        loaded = false
        showing = true
        factory.showAd()
    }

    override fun onAdLoaded() {
        loading = false
        loaded = true
        if (enabled && factory.instantAdDisplaying && count >= factory.triggerCount) show()
    }

    override fun onAdDisplayed() {
    }

    override fun onAdDismissed() {
        showing = false
        factory.destroyAd()
        afterAd?.invoke()
        afterAd = null
        if (enabled && factory.successiveLoading) load()
    }

    override fun onAdLoadingFailed(exception: Exception) {
        loading = false
    }

    companion object {
        /** A manager for this factory's ads; the factory holds the context its ads show in. */
        fun newInstance(factory: ManagerFactory, activity: Activity) = InterstitialAdManager(factory)
    }
}
