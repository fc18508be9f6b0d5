package com.evrodex.tvguideengine.data

import android.os.Looper
import androidx.lifecycle.LiveData
import org.robolectric.Shadows.shadowOf

/** Observes until [count] values came (running the main looper meanwhile) and returns them. */
fun <T> LiveData<T>.awaitValues(count: Int): List<T> {
    val values = mutableListOf<T>()
    observeForever { values += it }
    val deadline = System.currentTimeMillis() + 5000
    while (values.size < count && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return values
}
