/*
 * Loads channel-and-show grids for the timeline, one per start-date string, and keeps them in
 * LiveData the UI observes. getGridList makes an entry the first time a date is asked for and
 * starts updateFromNetwork, which fetches the range from that date to the start of the next day.
 * On an HTTP 500 it renews the token and retries once. It then posts either the converted channel
 * list or an empty list. extractData orders the channels and turns them into grid-timeline Channel
 * and ShowCell objects. dataMap is the shared state: every network path posts into the entry for
 * its start string, so that entry must exist before a fetch starts.
 */
package com.evrodex.tvguideengine.ui.timeline

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evrodex.gridtimeline.Channel
import com.evrodex.gridtimeline.ShowCell
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.netmodel.ListChannelsResponse
import com.evrodex.tvguideengine.helper.addDays
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.startOfDay
import com.evrodex.tvguideengine.helper.toIsoString
import com.evrodex.tvguideengine.ui.common.SortStatus
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class TimelineViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only timeouts show a toast. Other exceptions are consumed here without a message; the
     * launch in updateFromNetwork then posts an empty list for the date.
     */
    private val handler = CoroutineExceptionHandler { _, exception ->
        if (exception is SocketTimeoutException) {
            Toast.makeText(
                application,
                "Something went wrong, try again later",
                Toast.LENGTH_LONG
            ).show()
            Log.d("TimelineViewModel",exception.message?:"Socket exception")
        }
    }

    /**
     * Both flags are read once from resources; getNetworkData uses them to decide whether provider
     * and regions are sent or left null.
     */
    private val requireProvider = application.resources.getBoolean(R.bool.requireProvider)
    private val requireRegions = application.resources.getBoolean(R.bool.requireRegion)
    var tabPosition: Int? = null
    /**
     * Parses ISO-like timestamps whose zone is a numeric offset such as +0100; any string that
     * fails to parse goes back unchanged through endDateString.
     */
    private val isoDF = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK)

    private val myApplication: MyApplication
        get() = getApplication()


    /**
     * Keyed by the exact start-date string. A key is added before its fetch starts, so a repeated
     * getGridList returns the same LiveData without fetching again.
     */
    private val dataMap = HashMap<String, MutableLiveData<ArrayList<Channel>>>()

    // Start of the following day; the input is returned unchanged if it can't be parsed
    private val endDateString: (String) -> String = {
        try {
            isoDF.parse(it)!!.addDays(1).startOfDay().toIsoString()
        } catch (e: Exception) {
            it
        }
    }

    /**
     * Only an unknown date creates a LiveData and fetches. Known dates return the cached holder,
     * whose value may still be null while its fetch runs.
     */
    fun getGridList(dateString: String): MutableLiveData<ArrayList<Channel>> {
        if (!dataMap.containsKey(dateString)) {
            dataMap[dateString] = MutableLiveData()
            updateFromNetwork(dateString, endDateString(dateString))
        }
        return dataMap[dateString]!!
    }

    /**
     * Reposts the current value so observers run again without a network call. Unknown dates do
     * nothing, and a date still loading reposts null.
     */
    fun triggerObserver(date: String) {
        if (dataMap.containsKey(date))
            dataMap[date]?.postValue(dataMap[date]?.value)
    }

    /**
     * Refetches a known date into its existing LiveData. For an unknown date it goes through
     * getGridList, so there is a single fetch, not two.
     */
    fun updateData(dateString: String) {
        if (!dataMap.containsKey(dateString))
            getGridList(dateString)
        else
            updateFromNetwork(dateString, endDateString(dateString))
    }

    /**
     * Runs on the Default dispatcher. It sorts first, then builds one grid Channel per domain
     * channel with its shows in their original order.
     */
    private suspend fun extractData(input: ArrayList<com.evrodex.tvguideengine.domain.domainmodel.Channel>): ArrayList<Channel> =
        withContext(Dispatchers.Default) {
            val prefPositions =
                myApplication.getSharedPreferences("channel_positions", Context.MODE_PRIVATE)
            val prefRecent =
                myApplication.getSharedPreferences("channel_recent", Context.MODE_PRIVATE)

            val list = when {
                MyPreferenceManager.isListApplied(myApplication) -> {
                    // Names missing from the applied list get index -1 and so sort before every
                    // listed channel; the stable sort keeps their input order.
                    val order = MyPreferenceManager.getAppliedListChannelsNameList(myApplication)
                    input.sortedBy { order.indexOf(it.name) }
                }

                else -> when (MyPreferenceManager.getSortStatus(getApplication())) {
                    SortStatus.SORT_PROVIDER_POS -> input.sortedBy { it.pos }
                    // Channels with a saved drag position come first, ordered by it. The rest
                    // default to Int.MAX_VALUE and fall back to provider position among
                    // themselves.
                    SortStatus.SORT_DRAG -> input.sortedWith(compareBy({ prefPositions.getInt(it.id, Int.MAX_VALUE) }, { it.pos }))
                    SortStatus.SORT_Z_A -> input.sortedByDescending { it.name.lowercase() }
                    // Most recent first. A channel with no stored time gets 1, so it sorts near
                    // the end.
                    SortStatus.SORT_RECENT -> input.sortedByDescending { prefRecent?.getLong(it.id, 1) }
                    else -> {
                        // Any other sort status, and none at all, gives case-insensitive A to Z.
                        input.sortedBy { it.name.lowercase() }

                    }
                }
            }

            val provider = MyPreferenceManager.getProvider(getApplication())
            val outputData = ArrayList<Channel>()
            for (channel in list) {
                val newChannel = Channel()
                val showList = ArrayList<ShowCell>()

                var channelNumber: String? = null
                // If several packages match the provider, the last match wins. With no match, or
                // no packages, the number stays null.
                channel.packages?.forEach {
                    if (it.provider == provider)
                        channelNumber = it.channelPosition
                }

                newChannel.name = channel.name
                newChannel.logoUrl = channel.logo
                newChannel.number = channelNumber

                channel.shows.forEach { show ->
                    val showCell = ShowCell()
                    showCell.id = show.showId
                    showCell.name = show.title
                    showCell.startTime = show.startTimeStamp
                    // The time-system preference is read again for every show, and that choice
                    // sets the format of both time strings.
                    showCell.startTimeString =
                        show.startTime(MyPreferenceManager.retrieveTimeSystem(myApplication))
                    showCell.endTime = show.endTimeStamp
                    showCell.endTimeString =
                        show.endTime(MyPreferenceManager.retrieveTimeSystem(myApplication))
                    showList.add(showCell)
                }
                newChannel.shows = showList
                outputData.add(newChannel)
            }
            outputData
        }

    /**
     * Runs on IO because it reads preferences and performs the blocking repository call. Regions
     * are sent wrapped in brackets only when the regions flag is set.
     */
    private suspend fun getNetworkData(
        startTimeString: String,
        endTimeString: String
    ): Response<ListChannelsResponse> =
        withContext(Dispatchers.IO) {
            val includeRadio = MyPreferenceManager.includeRadios(myApplication)
            val provider =
                if (requireProvider) MyPreferenceManager.getProvider(getApplication()) else null
            val regions =
                if (requireRegions) "[" + MyPreferenceManager.getRegions(getApplication()) + "]" else null
            val channels = MyPreferenceManager.getAppliedListChannelsString(myApplication)
            TvGuideRepository
                .getInstance()
                .getTimelineData(
                    startTimeString,
                    endTimeString,
                    channels,
                    provider,
                    regions,
                    includeRadio
                )
        }

    /**
     * Each failing path, whether a thrown exception, a non-success response or a null body, posts
     * an empty list to the start-date entry. Observers therefore always get a value.
     */
    private fun updateFromNetwork(startTimeString: String, endTimeString: String) =
        viewModelScope.launch(CoroutineExceptionHandler { context, exception ->
            // Any exception ends the load with an empty list, as a failed response does.
            handler.handleException(context, exception)
            dataMap[startTimeString]!!.postValue(ArrayList())
        }) {
            // A token is fetched before the first request.
            myApplication.getToken()
            var response: Response<ListChannelsResponse> = getNetworkData(startTimeString, endTimeString)
            val data = if (response.isSuccessful && response.body() != null) { response }
            else {
                // Only status 500 is treated as an expired token: it is invalidated, renewed and
                // the request is retried once. A second failure posts an empty list.
                if (response.code() == 500) {
                    myApplication.invalidateToken()
                    myApplication.getToken()
                    response = getNetworkData(startTimeString, endTimeString)
                    if (response.isSuccessful && response.body() != null) response
                    else {
                        dataMap[startTimeString]!!.postValue( ArrayList())
                        return@launch
                    }
                }
                else {
                    dataMap[startTimeString]!!.postValue( ArrayList())
                    return@launch
                }
            }

            // The checks above guarantee a non-null body. The channels are copied into a new
            // ArrayList, converted off the main thread and posted.
            dataMap[startTimeString]!!.postValue( extractData(ArrayList(data.body()!!.channels)) )
        }

    private suspend fun getCachedData(identifier: String): ListChannelsResponse =
        withContext(Dispatchers.IO) {
            MyPreferenceManager.retrieveCachedTimelineData(myApplication, identifier)
        }

    private suspend fun cacheData(identifier: String, data: ListChannelsResponse) =
        withContext(Dispatchers.IO) {
            MyPreferenceManager.cacheTimelineData(myApplication, identifier, data)
        }
}
