/*
 * Loads prime-time channel listings for a chosen date and exposes them, sorted, through one shared
 * LiveData. A fetch builds a start and end ISO string from the date, requests a token and then
 * calls the repository on the IO dispatcher. A 500 response invalidates the token and retries
 * once; any other failure, or a failed retry, posts an empty list. A good body is sorted on the
 * Default dispatcher by the applied list's order or by the saved sort status, then posted.
 * Uncaught exceptions go to the shared handler.
 */
package com.evrodex.tvguideengine.ui.primetime

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.netmodel.ListChannelsResponse
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.helper.addDays
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.startOfDay
import com.evrodex.tvguideengine.helper.toIsoString
import com.evrodex.tvguideengine.ui.common.SortStatus
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class PrimeTimeViewModel(application: Application) : AndroidViewModel(application) {


    /**
     * Only timeouts show a message. Any exception, including a parse error in getData, posts an
     * empty list like a failed response.
     */
    private val handler = CoroutineExceptionHandler { _, exception ->
        _liveData.postValue(ArrayList())
        when (exception) {
            is SocketTimeoutException -> {
                Toast.makeText(application, "Something went wrong, try again later", Toast.LENGTH_LONG).show()
                Log.d("PrimeTimeViewModel", exception.message ?: "Socket exception")
            }
        }
    }

    /**
     * When false, the repository receives null instead of a provider or region argument.
     */
    private val requireProvider = application.resources.getBoolean(R.bool.requireProvider)
    private val requireRegions = application.resources.getBoolean(R.bool.requireRegion)


    /**
     * Parses the incoming date in getData and the start string in endDateString.
     */
    private val isoDF = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK)
    private val endDateString = { start: String ->
        try {
            val date = isoDF.parse(start)
            val endDate = date!!.addDays(1).startOfDay()
            endDate.toIsoString()
        } catch (ex: Exception) {
            // Any parsing or helper failure returns the start string unchanged instead of
            // throwing.
            start
        }
    }

    /**
     * Starts as null, meaning nothing loaded yet; every failure path posts an empty list instead.
     */
    private val _liveData: MutableLiveData<ArrayList<Channel>?> = MutableLiveData(null)

    /**
     * Each call with a non-null date launches a new fetch, while null only returns the existing
     * LiveData; overlapping fetches each post their own result.
     */
    val liveData = { date: String? ->
        if (date != null) {
            getData(date)
        }
        _liveData
    }


    private val myApplication: MyApplication
        get() = getApplication()

    private fun getData(date: String) = viewModelScope.launch(handler) {
        // A date not matching isoDF throws here, and the handler then posts an empty list.
        val (startString, endString) = MyPreferenceManager.getPrimeTimeIsoStrings(getApplication<Application>(), isoDF.parse(date)!!)

        // Its return value is not used; the token is requested before the first request is made.
        myApplication.getToken()
        var response = getNetworkData(startString, endString)

        if (!response.isSuccessful || response.body() == null) {
            // Only status 500 gets the token refresh and a single retry; a second failure is not
            // retried.
            if (response.code() == 500) {
                // invalidate token and get new one
                myApplication.invalidateToken()
                myApplication.getToken()

                // try one more time
                val retry = getNetworkData(startString, endString)
                if (!retry.isSuccessful || retry.body() == null) {
                    _liveData.postValue(ArrayList())
                    return@launch
                }
                response = retry
            } else {
                _liveData.postValue(ArrayList())
                return@launch
            }
        }

        // Non-null here, since both failure branches return before reaching this line.
        val allChannels = response.body()!!.channels

        // sortedWith returns a List, so it is copied into the ArrayList type the LiveData holds.
        _liveData.postValue(ArrayList(getSortedList(ArrayList(allChannels))))

    }

    private suspend fun getNetworkData(date: String, endDate: String): Response<ListChannelsResponse> =
        withContext(Dispatchers.IO) {
            val includeRadios = MyPreferenceManager.includeRadios(myApplication)
            TvGuideRepository.getInstance().getPrimetimeData(
                date, endDate, MyPreferenceManager.getAppliedListChannelsString(myApplication),
                if (requireProvider) MyPreferenceManager.getProvider(getApplication<Application>()) else null,
                if (requireRegions) "[" + MyPreferenceManager.getRegions(getApplication<Application>()) + "]" else null,
                includeRadios
            )
        }

    /**
     * Triggers the same fetch as liveData with a date, without returning the LiveData.
     */
    fun updateData(date: String) {
        getData(date)
    }

    private suspend fun getSortedList(input: ArrayList<Channel>) = withContext(Dispatchers.Default) {
        val chanPos = getApplication<MyApplication>().getSharedPreferences("channel_positions", Context.MODE_PRIVATE)
        val chanTime = getApplication<MyApplication>().getSharedPreferences("channel_recent", Context.MODE_PRIVATE)

        // when a favorite list is applied, keep the channels in the order of that list
        if (MyPreferenceManager.isListApplied(myApplication)) {
            val listChan = MyPreferenceManager.getAppliedListChannelsNameList(myApplication)
            // Channels missing from the list get index -1 and sort first; for list [B, A] and
            // input A, C, B the result is C, B, A, and the sort is stable.
            input.sortedWith(compareBy {
                listChan.indexOf(it.name)
            })
        } else {

            when (MyPreferenceManager.getSortStatus(getApplication<Application>())) {
                SortStatus.SORT_PROVIDER_POS -> {
                    input.sortedWith(compareBy { it.pos })
                }
                SortStatus.SORT_A_Z -> {
                    input.sortedWith(compareBy { it.name.lowercase() })
                }
                SortStatus.SORT_Z_A -> {
                    input.sortedWith(compareByDescending { it.name.lowercase() })
                }
                SortStatus.SORT_DRAG -> {
                    // Channels without a saved drag position get Int.MAX_VALUE and follow all
                    // positioned ones; ties fall back to provider position.
                    input.sortedWith(compareBy<Channel>({ chanPos?.getInt(it.id, Int.MAX_VALUE) }, { it.pos }))
                }
                SortStatus.SORT_RECENT -> {
                    // Newest first; channels with no recorded time default to 1 and so fall behind
                    // any with a larger stored value.
                    input.sortedWith(compareByDescending { chanTime?.getLong(it.id, 1) })
                }
                else -> {
                    // Any other sort status falls back to case-insensitive A–Z.
                    input.sortedWith(compareBy { it.name.lowercase() })
                }
            }
        }


    }

    private suspend fun getCachedData(identifier: String) = withContext(Dispatchers.IO) {
        MyPreferenceManager.retrieveCachedPrimetimeData(myApplication, identifier)
    }

    private suspend fun cacheData(identifier: String, data: ListChannelsResponse) {
        withContext(Dispatchers.IO) {
            MyPreferenceManager.cachePrimetimeData(myApplication, identifier, data)
        }
    }
}
