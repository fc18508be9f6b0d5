/*
 * Builds the data behind a show-details screen from saved-state arguments. It fetches a show's
 * details, the rest of its channel's schedule for today and a native ad in parallel on IO, then
 * merges them into one ordered list of adapter items. Separate streams supply the show's channel,
 * a single show cached by id, and per-channel, per-day show lists cached in a map. Failures thrown
 * inside these coroutines reach one shared handler that shows a toast and logs. Single-show and
 * day-list requests fetch a token first and, on HTTP 500, invalidate it, fetch a new one and retry
 * once.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.ads.nativead.NativeAd
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.ads.NativeAdWrapper
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.netmodel.ListChannelsResponse
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.helper.DateHelper
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.toIsoString
import com.evrodex.tvguideengine.ui.showdetails.ShowDetailsAdapter.Content
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Receives a SavedStateHandle, so the navigation arguments read below are available as soon as the
 * model is constructed.
 */
class DetailsViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {
    /**
     * Every exception reaching this handler, such as a timeout or no connection, is reported.
     */
    private val handler = CoroutineExceptionHandler { _, exception ->
        Toast.makeText(application, "Something went wrong, try again later", Toast.LENGTH_LONG).show()
        Log.d("DetailsViewModel", exception.message ?:"Socket exception")
    }
    /**
     * These resource flags decide whether getNetworkData sends provider and regions parameters;
     * when a flag is false, that argument is passed as null.
     */
    internal val requireProvider = application.resources.getBoolean(R.bool.requireProvider)
    internal val requireRegions = application.resources.getBoolean(R.bool.requireRegion)


    /**
     * If channel name or show id is missing, contentLiveData emits an empty list and channelLive
     * emits nothing.
     */
    internal val channelName: String? = handle["channel_name"]
    internal val showId: String? = handle["show_id"]
    /**
     * Defaults to false when the argument is absent.
     */
    private val isPremium : Boolean = handle["isPremium"] ?:false
    /**
     * The liveData builder runs this block when the LiveData gains an active observer, and the
     * block emits a single list per run.
     */
    val contentLiveData: LiveData<List<Content>> = liveData(handler) {
        if (channelName != null && showId != null) { withContext(Dispatchers.IO) {

            val content = ArrayList<Content>()

            // The show request and today's schedule request start at once. The schedule covers the
            // start of today up to the start of tomorrow, computed by endDateString.
            val showDeferred = async {
                TvGuideRepository.getInstance().getShowById(showId)
            }
            val laterOnDeferred = async {
                getNetworkData(channelName, DateHelper.run { Date().startOfDay().toIsoString() })
            }
            // Remote config is synchronized before the ad request starts, so the provider and ad
            // position come from the synced values.
            val adConfig =   RemoteConfigRepository.ensureSynchronized().adConfig
            val adDeferred = async {
                // An unknown provider or a missing dispenser yields null, and then no ad item is
                // added.
                when (adConfig.native.provider) {
                    "admob" -> {
                        myApplication.nativeAdmobDispenser?.getNativeAd()
                    }
                    "fan" -> {
                        myApplication.nativeAdDispenser?.getWrappedNativeAd()
                    }
                    else -> {
                        null
                    }
                }
            }

            // All three results are awaited before anything is built, so the item order does not
            // depend on which request finishes first.
            val showResponse = showDeferred.await()
            val laterOnResponse = laterOnDeferred.await()
            val adFromRemote = adDeferred.await()


            // Without a show body, an empty list is emitted even if the schedule and ad requests
            // succeeded. The show item must sit at index 0 because the later-on title reads
            // content[0].
            if (showResponse.isSuccessful && showResponse.body() != null) {
                val detailsShow = showResponse.body()!!
                val channel = detailsShow.channel!!
                content.add(Content.ShowDetails(detailsShow, channel))
            } else {
                emit(content)
                return@withContext
            }

            if(laterOnResponse.isSuccessful && laterOnResponse.body()?.channels?.isNotEmpty() == true  ){
                val laterOnChannelsShows = laterOnResponse.body()!!.channels[0].shows!!.toList()
                // startTimeStamp is in seconds, so it is multiplied by 1000 before it is compared
                // with the current time in milliseconds. For example, 1,700,000,000 s becomes
                // 1,700,000,000,000 ms. Only shows that start after now are kept.
                val laterOnShows = laterOnChannelsShows.filter { it.startTimeStamp * 1000 > System.currentTimeMillis() }
                if(laterOnShows.isNotEmpty()) {
                    // This cast holds because the failure branch above returned before anything
                    // else was added.
                    val channel = (content[0] as Content.ShowDetails).channel
                    content.add(Content.LaterOnChannel("Later on ${channel.name}", laterOnShows))
                }
            }

            // Positions are 1-based; out-of-range positions append the ad at the end
            val adPosition  = adConfig.native.adPosition

            if(adFromRemote is NativeAdWrapper){
                // Example: with the show item and the later-on item (size 2), positions 1 to 3 are
                // in range. Position 1 puts the ad before the show, 2 puts it between the two
                // items, and 3 places it last. Positions 0 or 5 also append it at the end.
                if (adPosition <= content.size + 1 && adPosition > 0) {
                    content.add(adPosition - 1,
                        Content.NativeAdFan(
                            adFromRemote
                        ))
                } else {
                    content.add(content.size ,
                        Content.NativeAdFan(
                            adFromRemote
                        ))
                }
            }else if(adFromRemote is NativeAd){
                // The placement rule is the same for AdMob ads, but they are wrapped as a separate
                // item type so the adapter can bind each provider's ad.
                if (adPosition <= content.size + 1 && adPosition > 0) {
                    content.add(adPosition - 1,
                        Content.NativeAdAdmob(
                            adFromRemote
                        ))
                } else {
                    content.add(content.size ,
                        Content.NativeAdAdmob(
                            adFromRemote
                        ))
                }
            }

            emit(content)

        } }else emit(emptyList())
    }
    /**
     * Requests the show again and emits its channel, with the show itself appended to that
     * channel's shows list. Nothing is emitted when the arguments are missing, the request fails
     * or the body has no channel.
     */
    val channelLive : LiveData<Channel> = liveData(handler) {
        if (channelName == null || showId == null) return@liveData
        withContext(Dispatchers.IO) {
            val response = TvGuideRepository.getInstance().getShowById(showId)
            if (response.isSuccessful && response.body() != null) {
                val show  = response.body()
                val channel = show?.channel

                response.body()?.let { channel?.shows?.add(it) }
                if(channel != null)emit(channel)
            }

        }
    }

    /**
     * Keys are the channel name followed directly by the start date string. Each key holds one
     * LiveData, which getData fills.
     */
    private val dataMap = HashMap<String, MutableLiveData<List<Show>>>()
    /**
     * The 'Z' pattern reads and writes a numeric offset such as +0000. Day pages parse with it on
     * IO threads at the same time, so each parse holds its lock.
     */
    private val isoDF = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK)

    /**
     * Returns the ISO string for the start of the day after the given start. If parsing fails, the
     * start string itself is returned, so the request gets the same value for start and end.
     */
    internal val endDateString = { startDateString : String->
        try {
            val startDate = synchronized(isoDF) { isoDF.parse(startDateString) }!!
            val endDate = DateHelper.run { startDate.addDays(1) }
            DateHelper.run { endDate.startOfDay().toIsoString() }
        }catch (ex : Exception){
            startDateString
        }

    }
    /**
     * Holds the most recently fetched show. It is reset to null whenever a different id is
     * requested, so observers never see the previous show under the new id.
     */
    internal val cachedShow  = MutableLiveData<Show>(null)
    /**
     * Every call returns the same cachedShow instance. A fetch is launched only when the cached
     * show's id differs. While a fetch is in flight the value is null, so a second call with the
     * same id launches another request.
     */
    val show  = {showId: String ->

        if (cachedShow.value?.showId != showId) {
            cachedShow.value = null

            viewModelScope.launch(handler) {
                myApplication.getToken()
                val response = withContext(Dispatchers.IO){
                    TvGuideRepository.getInstance().getShowById(showId)
                }
                if (response.isSuccessful && response.body() != null) {
                    cachedShow.postValue( response.body())
                }
                else if(response.code() == 500){
                    // Refresh the token and retry once
                    myApplication.invalidateToken()
                    myApplication.getToken()

                    val responseRetry = withContext(Dispatchers.IO){
                        TvGuideRepository.getInstance().getShowById(showId)
                    }

                    if (responseRetry.isSuccessful && responseRetry.body() != null){
                        cachedShow.postValue( responseRetry.body())
                    }
                }
            }
        }
        cachedShow

    }
    /**
     * The LiveData is created and the load started only on the first request for a key. Later
     * calls return that same instance, so after a failed load it stays at whatever getData posted.
     */
    val showList : (String, String) -> MutableLiveData<List<Show>> = { channelName, startDateString  ->
        if(!dataMap.containsKey(channelName+startDateString)){
            dataMap[channelName+startDateString] = MutableLiveData<List<Show>>()
            getData(channelName, startDateString)
        }
        dataMap[channelName+startDateString]!!
    }
    /**
     * Casts the owning Application, which must be a MyApplication, to reach the token and ad
     * dispensers.
     */
    private val myApplication: MyApplication
        get() = getApplication()


    /**
     * Posts the first channel's shows that have not started yet. An empty list is posted when the
     * response has no channels, when it fails with any code other than 500, or when the single
     * retry fails.
     */
    private fun getData(channelName: String, startDateString: String) = viewModelScope.launch(handler) {
        myApplication.getToken()
        val response =    getNetworkData(channelName, startDateString)
        if (response.isSuccessful && response.body() != null) {
            val channels  = response.body()!!.channels
            if (channels.size > 0) {
                // Like the later-on list, this keeps only shows that have not started yet.
                dataMap[channelName+startDateString]?.postValue(response.body()!!.channels[0].shows!!.filter { it.startTimeStamp*1000 > System.currentTimeMillis() })
            } else {
                dataMap[channelName+startDateString]?.postValue(java.util.ArrayList<Show>())
            }
        } else {
            if(response.code() == 500){
                // Refresh the token and retry once
                myApplication.invalidateToken()
                myApplication.getToken()
                val responseRetry =  getNetworkData(channelName, startDateString)
                if (responseRetry.isSuccessful && responseRetry.body() != null) {
                    val channels  = responseRetry.body()!!.channels
                    if (channels.size > 0) {
                        // A successful retry posts the first channel's shows list as returned.
                        dataMap[channelName+startDateString]?.postValue(responseRetry.body()!!.channels[0].shows)
                    } else {
                        dataMap[channelName+startDateString]?.postValue(java.util.ArrayList<Show>())
                    }
                } else {
                    dataMap[channelName+startDateString]?.postValue(java.util.ArrayList<Show>())
                }
            }else {
                dataMap[channelName+startDateString]?.postValue(java.util.ArrayList<Show>())
            }
        }
    }

    /**
     * Requests one channel from the given start to the start of the following day. Provider and
     * regions are included only when their resource flags are set, and the regions text is wrapped
     * in square brackets.
     */
    private suspend fun getNetworkData(channelName: String, startDateString: String): Response<ListChannelsResponse> {
        return withContext(Dispatchers.IO) {
            val repo = TvGuideRepository.getInstance()
            val endDateStr = endDateString(startDateString)
            val provider = if (requireProvider) {
                MyPreferenceManager.getProvider(getApplication())
            } else {
                null
            }
            val regions = if (requireRegions) {
                "[" + MyPreferenceManager.getRegions(getApplication()) + "]"
            } else {
                null
            }
            repo.getChannelDetails(channelName, startDateString, endDateStr, provider, regions)
        }
    }
    /**
     * Reads the last emitted content list, so nothing is recycled if content never loaded. Only
     * AdMob items are handed back to their dispenser.
     */
    override fun onCleared() {
        val list = contentLiveData.value ?: emptyList()
        for (item in list) {
            when(item) {
                is Content.NativeAdAdmob ->{
                    myApplication.nativeAdmobDispenser?.recycleUsedAd(item.nativeAd)
                }
                else -> {}

            }
        }
        // Called after recycling, so the ads are returned before the base class finishes clearing.
        super.onCleared()
    }
}
