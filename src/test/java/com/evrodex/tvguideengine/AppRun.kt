package com.evrodex.tvguideengine

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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

    /** Launches MainActivity; an exception left uncaught on the main thread (a crash on a device) fails the test. */
    fun launch(): ActivityController<MainActivity> {
        startServer()
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> throw e }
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
