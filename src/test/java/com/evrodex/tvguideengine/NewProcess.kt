package com.evrodex.tvguideengine

import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import com.evrodex.tvguideengine.billing.BillingClientLifecycle
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.SubscriptionStatusRepository
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.customlists.ListDBRepository
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.google.firebase.FirebaseApp
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps the app's classes, and so their singletons, from one test to the next, while each test gets a new
 * MyApplication. Before each test's application is made, this drops the singletons that a new process would not hold
 * (TvGuideRepository.initialize refuses a second call; the others, AndroidX's view-model factory and WorkManager among
 * them, would keep the last test's application or database; the My Lists dialogs the last test's activity), and the
 * Remote Config fetch state, whose unfinished task would stall every later test that waits for it. RemoteConfigRepository's
 * initializer needs Firebase, so that state is dropped once an earlier test's app has set Firebase up.
 * Registered in META-INF/services.
 */
class NewProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val dialogs = Class.forName("com.evrodex.tvguideengine.ui.dialog.DialogsKt")
        listOf(TvGuideRepository::class.java to "INSTANCE", ListDBRepository::class.java to "INSTANCE",
            AppDatabase::class.java to "INSTANCE", SubscriptionStatusRepository::class.java to "instance",
            BillingClientLifecycle::class.java to "instance", ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            dialogs to "myListsDialog", dialogs to "newListDialog")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        if (runCatching { FirebaseApp.getInstance() }.isSuccess) {
            RemoteConfigRepository.fetchAndActivateTask = null
            RemoteConfigRepository.isSynchronized = false
        }
    }
}
