/*
 * Runs a search query against the repository and publishes the screen state through one LiveData.
 * Before any query it holds a placeholder marker, and while a request runs it holds a loading
 * marker. It then holds either the merged result list or a no-data marker. updateData launches one
 * coroutine at a time in viewModelScope, and assigning onGoingJob cancels a request that is still
 * active, so a superseded query is not left running. The request runs on the IO dispatcher and
 * merging on the Default dispatcher, and any exception thrown inside the coroutine goes to the
 * shared handler.
 */
package com.evrodex.tvguideengine.ui.search

import android.app.Application
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.netmodel.SearchResponseModel
import com.evrodex.tvguideengine.helper.MyPreferenceManager

import java.net.SocketTimeoutException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Response

class SearchViewModel(application: Application): AndroidViewModel(application) {

    /**
     * Any exception reaching this handler ends the search with "no_data"; only a socket timeout
     * also shows a toast and logs.
     */
    private val handler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            when(exception) {
                is SocketTimeoutException -> {
                    _liveData.postValue(arrayListOf(SearchAdapter.KEY_NO_DATA))
                    Toast.makeText(application, "Something went wrong, try again later", Toast.LENGTH_LONG).show()
                    Log.d(SearchViewModel::class.java.simpleName, exception.message ?: "Socket exception")
                }
                else -> _liveData.postValue(arrayListOf(SearchAdapter.KEY_NO_DATA))
            }
        }
    }


    /**
     * Starts as null, which tells observers that nothing has been posted yet. Every posted list
     * holds either data items or a single marker key from SearchAdapter.
     */
    private val _liveData: MutableLiveData<ArrayList<Any>> = MutableLiveData(null)
    /**
     * Each read returns a fresh lambda. Calling it with a query starts a search, and calling it
     * with null posts the placeholder without cancelling a running job. Either way it returns the
     * same _liveData to observe.
     */
    val liveData get() = {
        query: String? ->
        if (query != null)
            updateData(query)
        else
            _liveData.postValue(arrayListOf(SearchAdapter.KEY_PLACEHOLDER))
        _liveData
    }

    /**
     * The setter runs when the new job is assigned, which is after that job has been launched, so
     * the previous job is cancelled while the new one is already started.
     */
    private var onGoingJob: Job? = null
        set(value) {
            if (onGoingJob?.isActive == true) onGoingJob?.cancel()
            field = value
        }

    private suspend fun getDataFromNetwork(query: String): Response<SearchResponseModel> {
        return withContext(Dispatchers.IO) {
            // Regions are sent, wrapped in square brackets, only when the country string resource
            // equals "australia"; otherwise null is passed. If no regions are stored, the !!
            // throws, and the handler turns that into the no-data marker.
            return@withContext TvGuideRepository.getInstance().search(
                query,
                MyPreferenceManager.getProvider(getApplication()),
                if(getApplication<Application>().resources.getString(R.string.country)=="australia")
                    "[${MyPreferenceManager.getRegions(getApplication())!!}]"
                else
                    null
            )
        }
    }

    private suspend fun mergeData(responseData: SearchResponseModel): ArrayList<Any> {
        return withContext(Dispatchers.Default) {
            val finalData = arrayListOf<Any>()

            // Channels come first, then shows, each in response order. For example, 2 channels and
            // 3 shows give a five-item list with the shows at indices 2 to 4.
            for (channel in responseData.response.channels) finalData.add(channel)
            for (show in responseData.response.shows) finalData.add(show)

            return@withContext finalData
        }
    }

    fun updateData(query: String?) {
        if (query == null) {
            _liveData.postValue(arrayListOf(SearchAdapter.KEY_PLACEHOLDER))
            // Cancelling the running request here stops it from going on to post results for a
            // query the user has cleared.
            onGoingJob?.cancel()
        }
        else {
            // Shown at once, before the request starts, and replaced by whatever the coroutine
            // posts next.
            _liveData.postValue(arrayListOf(SearchAdapter.KEY_LOADING))
            onGoingJob = viewModelScope.launch(handler) {
                val response = getDataFromNetwork(query)
                if (response.isSuccessful && response.body() != null) {
                    // Both lists empty counts as no data, so the adapter is never given an empty
                    // list. A body with only channels or only shows still goes through mergeData.
                    if ((response.body()!!.response.channels.isEmpty() && response.body()!!.response.shows.isEmpty()))
                        _liveData.postValue(arrayListOf(SearchAdapter.KEY_NO_DATA))
                    else
                        _liveData.postValue(mergeData(response.body()!!))
                } else {
                    // An HTTP error status or a missing body both end with the no-data marker,
                    // without the toast the handler shows for timeouts.
                    _liveData.postValue(arrayListOf(SearchAdapter.KEY_NO_DATA))
                }
            }
        }
    }
}
