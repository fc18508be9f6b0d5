package com.evrodex.common

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import com.evrodex.tvguideengine.MyApplication

/**
 * A view model built from the application and the screen's saved state (its arguments), as the default
 * SavedStateViewModelFactory builds it; the subclass reads the arguments from [handle] itself.
 */
abstract class BaseViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {
    /**
     * This cast throws ClassCastException if the application is not a MyApplication.
     */
    protected val mApplication: MyApplication
        get() = getApplication<Application>() as MyApplication
}
