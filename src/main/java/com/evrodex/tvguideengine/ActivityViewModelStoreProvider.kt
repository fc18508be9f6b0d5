/*
 * Supplies the activity's ViewModelStore as a no-argument function, looked up on every call.
 */
package com.evrodex.tvguideengine

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
