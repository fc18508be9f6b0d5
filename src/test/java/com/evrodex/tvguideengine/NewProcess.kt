package com.evrodex.tvguideengine

import androidx.lifecycle.ViewModelProvider
import com.evrodex.tvguideengine.billing.BillingClientLifecycle
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.SubscriptionStatusRepository
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.customlists.ListDBRepository
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps the app's classes, and so their singletons, from one test to the next, while each test gets a new
 * MyApplication. Before each test's application is made, this drops the singletons that a new process would not hold
 * (TvGuideRepository.initialize refuses a second call; the others, AndroidX's view-model factory among them, would keep
 * the last test's application or database).
 * Registered in META-INF/services.
 */
class NewProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        listOf(TvGuideRepository::class.java to "INSTANCE", ListDBRepository::class.java to "INSTANCE",
            AppDatabase::class.java to "INSTANCE", SubscriptionStatusRepository::class.java to "instance",
            BillingClientLifecycle::class.java to "instance", ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }
}
