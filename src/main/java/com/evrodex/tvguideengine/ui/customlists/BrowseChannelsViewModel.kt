/*
 * Loads the channel list once per view model and exposes it through LiveData. A launched coroutine
 * gets the token, requests shallow channels on the IO dispatcher, and on an HTTP 500 invalidates
 * the token and retries exactly once. Successful results are sorted and reordered on the Default
 * dispatcher before being posted. Any failure posts an empty list instead.
 */
package com.evrodex.tvguideengine.ui.customlists

import android.app.Application
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.dbmodel.ListableChannel
import com.evrodex.tvguideengine.data.netmodel.ShallowChannelResponseModel
import com.evrodex.tvguideengine.helper.MyPreferenceManager

import java.net.SocketTimeoutException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Response

class BrowseChannelsViewModel(application: Application) : AndroidViewModel(application) {
    // Any exception ends loading with an empty list; socket timeouts also show a toast
    private val handler = CoroutineExceptionHandler { _, exception ->
        _liveData.postValue(ArrayList())
        if (exception is SocketTimeoutException) {
            Toast.makeText(application, "Something went wrong, try again later", Toast.LENGTH_LONG)
                .show()
            Log.d("DetailsViewModel", exception.message ?: "Socket exception")
        }
    }


    /**
     * A null value means nothing has been loaded yet. Once any list is posted, even an empty one,
     * later calls no longer start a fetch.
     */
    private val _liveData = MutableLiveData<List<ListableChannel>>(null)

    /**
     * Returns the LiveData holding the channel list. On the first call the channels are fetched
     * from the network, sorted by name, with the given channels moved to the front.
     */
    val liveData: (data: ArrayList<ListableChannel>) -> MutableLiveData<List<ListableChannel>> =
        { data: ArrayList<ListableChannel> ->
            if (_liveData.value == null) {
                getData(data)
            }
            _liveData
        }

    private val myApplication: MyApplication
        get() = getApplication()

    /**
     * The token is obtained before the first request is sent.
     */
    private fun getData(currentChannels: ArrayList<ListableChannel>): Job = viewModelScope.launch(handler) {
        myApplication.getToken()
        var response = getNetworkData()
        if (response.isSuccessful && response.body() != null) {
            // The body's channels are copied into an ArrayList because arrangeData takes one.
            val channels: ArrayList<ListableChannel> = ArrayList(response.body()!!.channels)
            _liveData.postValue(arrangeData(channels, currentChannels))
        } else {
            // On a server error the token is refreshed and the request retried once
            if (response.code() == 500) {
                // After the retry, any failure posts an empty list, so there is never a second
                // retry.
                myApplication.invalidateToken()
                myApplication.getToken()
                response = getNetworkData()
                if (response.isSuccessful && response.body() != null) {
                    val channels: ArrayList<ListableChannel> = ArrayList(response.body()!!.channels)
                    _liveData.postValue(arrangeData(channels, currentChannels))
                } else _liveData.postValue(ArrayList())
            } else _liveData.postValue(ArrayList())
        }
    }

    private suspend fun getNetworkData(): Response<ShallowChannelResponseModel> {
        return withContext(Dispatchers.IO) {
            // Regions are sent only when the country resource is "australia", wrapped in square
            // brackets: regions "1,2" become "[1,2]". Otherwise the country code is null. The
            // provider is always sent.
            val countryCode = if (myApplication.getString(R.string.country) == "australia") {
                "["+ MyPreferenceManager.getRegions(myApplication) +"]"
            } else {
                null
            }
            TvGuideRepository.getInstance()
                .getShallowChannels(countryCode, MyPreferenceManager.getProvider(myApplication))
        }
    }

    private suspend fun arrangeData(data: ArrayList<ListableChannel>, existingData: ArrayList<ListableChannel>): ArrayList<ListableChannel> {
        return withContext(Dispatchers.Default) {
            val newData = ArrayList(data.sortedBy { it.name })
            // Walking the existing channels in reverse and inserting each at index 0 keeps their
            // original order at the front. For example, fetched [C, A, B] and existing [B, X] sort
            // to [A, B, C], then become [X, A, B, C], then [B, X, A, C]. Existing channels missing
            // from the fetch are still added.
            for (channel in existingData.reversed()) {
                newData.remove(channel)
                newData.add(0, channel)
            }
            newData
        }
    }
}
