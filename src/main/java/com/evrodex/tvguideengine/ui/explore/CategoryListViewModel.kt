/*
 * Exposes the category list as one MediatorLiveData whose source is a coroutine liveData built by
 * loadCategories. Each load fetches categories for the stored provider on the IO dispatcher, maps
 * them to the domain type and sorts them before emitting. Every new source is recorded in
 * tempSource, so refreshData can detach the previous load before attaching a fresh one.
 */
package com.evrodex.tvguideengine.ui.explore

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.liveData
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.netmodel.toDomain
import com.evrodex.tvguideengine.domain.domainmodel.Category
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CategoryListViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Any throwable thrown in the liveData block hands observers the last list again (an empty one
     * if none came yet), so loading ends; only a SocketTimeoutException shows a toast and is logged.
     */
    private val handler = CoroutineExceptionHandler { _, throwable ->
        mediator.postValue(mediator.value ?: listOf())
        when (throwable) {
            is SocketTimeoutException -> {
                Toast.makeText(getApplication(), "Something went wrong, try again later", Toast.LENGTH_LONG).show()
                Log.d("CategoryListViewModel", throwable.message ?: "Socket exception")
            }
        }
    }
    /**
     * Building the mediator calls loadCategories, which assigns tempSource, so tempSource is set
     * before refreshData can run. The handler above reads mediator only when a failure happens,
     * after both exist.
     */
    private val mediator = MediatorLiveData<List<Category>>().also {
        it.addSource(loadCategories()) { result ->
            it.value = result
        }
    }
    private lateinit var tempSource: LiveData<List<Category>>

    internal val myApplication: MyApplication get() = getApplication()

    fun getCategoriesLiveData(): LiveData<List<Category>> = mediator

    fun refreshData() {
        // Detaching the previous source means only the newest load feeds the mediator.
        mediator.removeSource(tempSource)
        mediator.addSource(loadCategories()) { result ->
            mediator.value = result
        }
    }

    private fun loadCategories(): LiveData<List<Category>> =
        liveData(context = handler) {
            val response = withContext(Dispatchers.IO) {
                TvGuideRepository.getInstance().getCategories(MyPreferenceManager.getProvider(myApplication))
            }
            // A failed response or a null body emits nothing, so observers keep the previous list.
            if (response.isSuccessful && response.body() != null)
                emit(withContext(Dispatchers.Default) {
                    response.body()!!.toDomain()
                }.let {
                    withContext(Dispatchers.IO) {
                        // Sort by the stored genre order, ties broken with sport, film and comedy first
                        it.sortedWith(compareBy<Category> {
                            MyPreferenceManager.retrieveGenreOrder(myApplication, it.key)
                        }.thenBy {
                            // Digit strings sort before lowercase keys, so with an equal stored
                            // order "film" (as "1") precedes "news", and "sport" ("0") precedes
                            // both.
                            when (it.key) {
                                "sport" -> "0"
                                "film" -> "1"
                                "comedy" -> "2"
                                else -> it.key
                            }
                        })
                    }
                })
        }.also {
            // Keeps the latest source so refreshData can remove it on the next refresh.
            tempSource = it
        }
}
