package com.evrodex.tvguideengine.ui.genreorder

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.evrodex.tvguideengine.domain.domainmodel.GenreOrder
import kotlinx.coroutines.CancellationException

class GenreOrderViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The genres in their stored order, loaded once. A failed read is logged and emits nothing.
     */
    val genreListLiveData: LiveData<List<GenreOrder>> = liveData {
        try {
            loadGenreOrders(getApplication())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("GenreOrderViewModel", "Loading the genres failed", e)
        }
    }
}
