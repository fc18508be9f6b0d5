/*
 * Loads the channels airing now from the repository when the view model is created and again on
 * each updateData call. A 500 response renews the token and retries the request once. The channels
 * are then grouped into tabs keyed "all", "film" and each non-empty genre. channelList holds null
 * while loading, then the grouped map, or an empty map after any failure or exception.
 * triggerChannelObserver reposts the current map with trigger set, so observers can redraw without
 * a network call.
 */
package com.evrodex.tvguideengine.ui.livenow

import android.app.Application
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
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import java.net.SocketTimeoutException
import java.util.ArrayList
import java.util.SortedMap
import kotlin.collections.sortedMapOf
import kotlin.collections.toSortedMap
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class LiveNowViewModel(application: Application) :
    AndroidViewModel(application) {


    /**
     * Both flags are read once from resources at construction; when a flag is false, that argument
     * is sent as null.
     */
    private val requireProvider: Boolean =
        application.resources.getBoolean(R.bool.requireProvider) // CHANGE IF PROVIDER IS NEEDED
    private val requireRegions: Boolean =
        application.resources.getBoolean(R.bool.requireRegion) // CHANGE IF REGION IS NEEDED

    /**
     * Only triggerChannelObserver sets this, and this class never resets it, so the observer must
     * clear it.
     */
    var trigger = false

    val channelList = MutableLiveData<SortedMap<String, ArrayList<Channel>>?>(null)


    private val myApplication: MyApplication get() = getApplication()

    /**
     * postValue is used here as well as in the launched coroutine, so a failure always moves
     * channelList off null.
     */
    private val handler = CoroutineExceptionHandler { _, exception ->
        if (exception is SocketTimeoutException) {
            Toast.makeText(
                application,
                "Something went wrong, try again later",
                Toast.LENGTH_LONG
            ).show()

            // Only a timeout gets a toast; any failure ends loading the same way a failed response
            // does.
            channelList.postValue(sortedMapOf())
            Log.d("LiveNowViewModel", exception.message ?: "Socket exception")
        } else channelList.postValue(sortedMapOf())
    }

    init {
        getFreshData()
    }

    /**
     * Get fresh server data either at the startup or when [updateData] is called.
     * On a 500 response the token is renewed and the request is retried once.
     */
    private fun getFreshData() = viewModelScope.launch(handler) {
        // Called for its effect before each request; the returned value is not used here.
        myApplication.getToken()
        var responseData = callNetworkForData()
        if (!responseData.isSuccessful || responseData.body() == null) {
            // Only a 500 gets the renew-and-retry path; any other failure, or a null body, ends
            // with an empty map.
            if (responseData.code() == 500) {
                myApplication.invalidateToken()
                myApplication.getToken()
                responseData = callNetworkForData()
                if (!responseData.isSuccessful || responseData.body() == null) {
                    channelList.postValue(sortedMapOf())
                    return@launch
                }
            } else {
                channelList.postValue(sortedMapOf())
                return@launch
            }
        }


        // Reached only with a successful response and a non-null body, which the !! in
        // getStructuredMap relies on.
        val channelsMap = getStructuredMap(responseData)

        channelList.postValue(channelsMap)
    }

    fun updateData() {
        getFreshData()
    }

    fun triggerChannelObserver() {
        // While the first load is pending the value is null, so nothing is reposted and observers
        // never receive null from a re-trigger.
        if (channelList.value != null) {
            trigger = true
            channelList.postValue(channelList.value)
        }
    }

    /**
     * Runs on the IO dispatcher; the regions value is wrapped in square brackets before it is
     * sent.
     */
    private suspend fun callNetworkForData() = withContext(Dispatchers.IO) {

        val appliedList = MyPreferenceManager.getAppliedListChannelsString(myApplication)
        val includeRadios = MyPreferenceManager.includeRadios(myApplication)
        TvGuideRepository.getInstance().getLiveShows(
            channels = appliedList,
            provider = if (requireProvider) MyPreferenceManager.getProvider(getApplication<Application>()) else null,
            regions = if (requireRegions) "[${MyPreferenceManager.getRegions(getApplication<Application>())}]" else null,
            includeRadios = includeRadios
        )
    }

    private suspend fun getStructuredMap(responseData: Response<ListChannelsResponse>) =
        withContext(Dispatchers.Default) {
            val channels = responseData.body()!!.channels

            val channelsMap: MutableMap<String, ArrayList<Channel>> = mutableMapOf()

            // Channels repeat across tabs. For example, a show with specialisation "film" and
            // genre "drama" puts its channel in "all", "film" and "drama".
            channelsMap["all"] = ArrayList(channels)

            for (channel in channels) {
                if (channel.currentShow.specialisation == "film") {
                    if (channelsMap.containsKey("film")) {
                        channelsMap["film"]!!.add(channel)
                    } else {
                        channelsMap["film"] = arrayListOf(channel)
                    }
                }
                // Channels whose current show has an empty genre appear only in "all", plus "film"
                // if that applies.
                if (channel.currentShow.genre != "") {

                    if (channelsMap.containsKey(channel.currentShow.genre)) {
                        channelsMap[channel.currentShow.genre]!!.add(channel)
                    } else {
                        channelsMap[channel.currentShow.genre] = arrayListOf(channel)
                    }
                }
            }

            // keep the "all" tab first, order the rest by saved genre order, then by name
            val comparator: Comparator<String> =
                compareBy<String> { if (it == "all") -1 else MyPreferenceManager.retrieveGenreOrder(myApplication, it) }.thenBy { it }

            // The comparator gives "all" the value -1, which orders it before genres whose saved
            // order is zero or higher. The thenBy by name keeps distinct keys from comparing
            // equal, so toSortedMap never merges two tabs.
            channelsMap.toSortedMap(comparator)
        }
}
