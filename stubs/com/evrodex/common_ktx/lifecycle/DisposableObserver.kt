// Stand-in for the maker's common_ktx library (com.evrodex.common_ktx.lifecycle, not served): a LiveData observer
// that can remove itself.
package com.evrodex.common_ktx.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

interface DisposableObserver {
    /** Stops the observation: no value reaches the observer after this. */
    fun dispose()
}

/**
 * Observes this LiveData for as long as [owner] lives, like observe, but the block gets the observer as its receiver so
 * it can dispose of itself. As with observe, the current value, if set, is delivered first.
 */
fun <T> LiveData<T>.disposableObserver(owner: LifecycleOwner, block: DisposableObserver.(T) -> Unit) {
    val liveData = this
    observe(owner, object : Observer<T>, DisposableObserver {
        override fun onChanged(value: T) = block(this, value)

        override fun dispose() = liveData.removeObserver(this)
    })
}
