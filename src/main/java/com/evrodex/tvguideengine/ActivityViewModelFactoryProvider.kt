/*
 * Supplies the activity's default ViewModel factory as a function, read afresh on each call.
 */
package com.evrodex.tvguideengine

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
