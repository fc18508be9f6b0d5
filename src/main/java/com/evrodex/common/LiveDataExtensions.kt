package com.evrodex.common

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * modifies this LiveData according to mapping function
 */
fun <X, Y> LiveData<X>.map(
    coroutineDispatcher: CoroutineDispatcher = Dispatchers.Main,
    coroutineScope: CoroutineScope = CoroutineScope(coroutineDispatcher),
    mapFunction: suspend (X) -> Y
): LiveData<Y> {
    val data = MediatorLiveData<Y>()

    data.addSource(this) {
        // Null source values are dropped, so the mapped LiveData never emits for them.
        if (it == null) return@addSource

        // Each source value is mapped in its own coroutine on coroutineDispatcher, and postValue
        // lets mapFunction run on any dispatcher.
        coroutineScope.launch(coroutineDispatcher) {
            data.postValue(mapFunction(it))
        }
    }

    return data
}
