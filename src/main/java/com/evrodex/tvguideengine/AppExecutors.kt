/*
 * Groups three executors: one thread for disk work, so those tasks run one at a time in submission
 * order, three threads for network work, and the main looper for UI work.
 */
package com.evrodex.tvguideengine

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class AppExecutors {
        val diskIO: Executor = Executors.newSingleThreadExecutor()
        val networkIO: Executor = Executors.newFixedThreadPool(3)
        val mainThread: Executor = MainThreadExecutor()

    // Posts each task to the main looper.
    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }
}
