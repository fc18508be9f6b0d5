package com.evrodex.tvguideengine

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.evrodex.tvguideengine.billing.BillingClientLifecycle
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.SubscriptionStatusRepository
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.customlists.ListDBRepository
import com.evrodex.tvguideengine.server.TvGuideServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app as its launcher does (MyApplication, then MainActivity), against the stand-in TV-guide server
 * started on the address of the `host` setting. Used by the start (AppScreenshot) and by the jobs' tests.
 */
object AppRun {

    fun startServer() {
        TvGuideServer.start(java.net.URI(RuntimeEnvironment.getApplication().getString(R.string.host)).port)
    }

    /**
     * Ends a test's run of the app: stops the stand-in server and lets go of the process-wide singletons that
     * MyApplication.onCreate sets up, as a new process would. Robolectric makes a new MyApplication for each test in
     * the same JVM, and TvGuideRepository.initialize refuses a second call; the others would keep the last test's
     * database and billing client, and AndroidX's view-model factory the last test's application.
     */
    fun stop() {
        TvGuideServer.stop()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { (it.get(null) as AppDatabase?)?.close() }
        listOf(TvGuideRepository::class.java to "INSTANCE", ListDBRepository::class.java to "INSTANCE", AppDatabase::class.java to "INSTANCE",
            BillingClientLifecycle::class.java to "instance", SubscriptionStatusRepository::class.java to "instance",
            ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
    }

    fun launch(): ActivityController<MainActivity> {
        startServer()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Lets the main looper run, its clock keeping pace with real time (network answers come from other threads),
     * until [done] holds, or until the texts on screen stop changing when no condition is given.
     */
    fun settle(activity: Activity, maxMillis: Long = 20_000, done: (() -> Boolean)? = null) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + maxMillis
        var last = emptyList<String>()
        var stable = 0
        while (System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            if (done != null) {
                if (done()) return
            } else {
                val now = texts(activity.window.decorView)
                stable = if (now == last) stable + 1 else 0
                last = now
                if (stable >= 20) return
            }
        }
    }

    /** The texts of the shown views under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
