package com.evrodex.tvguideengine

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps static state from one test to the next, while each test's MyApplication starts as a new process
 * would. Before each test's application is created, this drops the singletons an earlier one left behind (the app's
 * TvGuideRepository refuses a second initialisation; the others would hold the earlier app's database and billing).
 * Registered in META-INF/services.
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = listOf(
        "data.TvGuideRepository" to "INSTANCE", "data.customlists.ListDBRepository" to "INSTANCE",
        "data.AppDatabase" to "INSTANCE", "data.SubscriptionStatusRepository" to "instance",
        "billing.BillingClientLifecycle" to "instance"
    ).forEach { (type, field) ->
        Class.forName("com.evrodex.tvguideengine.$type").getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
