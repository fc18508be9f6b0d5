/*
 * Holds UI state for the app's screens: ad configuration and an ad manager, saved view and tab
 * states, and observable flags for loading, menu visibility, sorting and action bar content. On
 * creation it starts two coroutines in viewModelScope. One loads the remote ad config and copies
 * its interstitial settings into the AdManager. The other walks the stored reminder shows,
 * reschedules future alarms and deletes past ones. channelLiveShow returns a LiveData at once and
 * fills it later from a network call that is retried once with a fresh token on HTTP 500.
 */
package com.evrodex.tvguideengine.ui.common

import android.app.Application
import android.os.Parcelable
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.TvGuideRepository
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.AdConfig
import com.evrodex.tvguideengine.domain.domainmodel.Channel
import com.evrodex.tvguideengine.domain.domainmodel.Provider
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.helper.AdManager
import com.evrodex.tvguideengine.notification.NotificationHelper
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UiViewModel(val app: Application) : AndroidViewModel(app) {
    val adConfig: MutableLiveData<AdConfig?>
    val adManager: AdManager
    private val country: String

    // Shows a toast when a request times out
    private val handler = CoroutineExceptionHandler { _, exception ->
        if (exception is SocketTimeoutException) {
            // Other exception types also reach this handler but produce neither a toast nor a log
            // entry.
            Toast.makeText(app, "Something went wrong, try again later", Toast.LENGTH_LONG).show()
            Log.d("UiViewModel", exception.message ?: "Socket exception")
        }
    }

    /**
     * The Application passed in must be a MyApplication, or this cast throws when first used.
     */
    private val myApplication: MyApplication get() = app as MyApplication

    val onAdmobInitialized = MutableLiveData(false)

    /**
     * Both maps are kept in memory only, so their entries last no longer than this view model
     * instance.
     */
    private val viewStateMap = HashMap<String, Parcelable>()
    private val tabStateMap = HashMap<String, Int>()

    private val requireProvider = app.resources.getBoolean(R.bool.requireProvider)
    private val requireRegions = app.resources.getBoolean(R.bool.requireRegion)

    /**
     * Each call creates a new LiveData and starts a new request; nothing is cached. The value
     * starts as null while loading. An empty Channel() marks an error or an empty result, so
     * observers can tell "still loading" apart from "finished with no data".
     */
    val channelLiveShow =
        fun(id: String): MutableLiveData<Channel?> {
            val data = MutableLiveData<Channel?>(null)
            viewModelScope.launch(CoroutineExceptionHandler { context, exception ->
                handler.handleException(context, exception)
                data.postValue(Channel())
            }) {
                // Called before the request; its return value is not used here.
                myApplication.getToken()
                var channelLiveShowResponse = TvGuideRepository.getInstance().getChannelLiveShow(country, id)
                if (channelLiveShowResponse.isSuccessful && channelLiveShowResponse.body() != null) {
                    if (channelLiveShowResponse.body()!!.channels.isNotEmpty()) {
                        // Only the first channel of the response is used.
                        data.postValue(channelLiveShowResponse.body()!!.channels[0])
                    } else data.postValue(Channel())
                } else if (channelLiveShowResponse.code() == 500) {
                    myApplication.invalidateToken()
                    myApplication.getToken()
                    channelLiveShowResponse = TvGuideRepository.getInstance().getChannelLiveShow(country, id)
                    if (channelLiveShowResponse.isSuccessful && channelLiveShowResponse.body() != null) {
                        if (channelLiveShowResponse.body()!!.channels.isNotEmpty()) {
                            data.postValue(channelLiveShowResponse.body()!!.channels[0])
                        } else data.postValue(Channel())
                    } else data.postValue(Channel())
                } else data.postValue(Channel())
            }
            return data
        }

    val requestDataRefresh = MutableLiveData<Boolean>()
    val sortStatus = MutableLiveData<SortStatus>()
    val isLoading = MutableLiveData(false)
    val isMenuVisible = MutableLiveData(true)
    val visibleContent = MutableLiveData<ActionBarState?>(null)

    init {
        country = app.resources.getString(R.string.country)
        adConfig = MutableLiveData<AdConfig?>(null)
        adManager = AdManager(app)

        // If ensureSynchronized throws, the handler receives the exception and adConfig stays
        // null, because postValue is never reached.
        viewModelScope.launch(handler) {
            withContext(Dispatchers.Default) {
                val config: AdConfig = RemoteConfigRepository.ensureSynchronized().adConfig
                adConfig.postValue(config)

                // Update placement IDs based on the selected interstitial provider
                when (config.interstitialProvider) {
                    Provider.INMOBI -> adManager.inMobiPlacementId = config.inMobiConfig.interPlacementId
                    Provider.FAN -> adManager.fanPlacementId = config.fanConfig.interPlacementId
                    else -> {}
                }

                // Set for every provider, including those handled by the else branch.
                adManager.triggerCount = config.interstitial.triggerCount
            }
        }

        // Reschedule pending "Remind Me" alarms and delete expired ones
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on Dispatchers.IO because getAllSync reads the database synchronously.
            val showDao = AppDatabase.getDatabase(myApplication).showDao()
            val reminderShows = showDao.getAllSync()

            for (showEntity in reminderShows) {
                // prior is in minutes, so multiplying by 60 gives the lead time in seconds. For
                // example, startTimeStamp 1000000 with prior 10 gives an alarm time of 999400.
                val showStartTime = showEntity.startTimeStamp - (showEntity.prior * 60)

                // The seconds value is multiplied by 1000 to compare with milliseconds. Reminders
                // whose alarm time has already passed fall to the else branch and are deleted from
                // the database.
                if (showStartTime * 1000 > System.currentTimeMillis()) {
                    // Skips reminders that already have an alarm, so relaunching does not schedule
                    // them twice.
                    if (!NotificationHelper.isReminderScheduled(showEntity.id, myApplication)) {
                        NotificationHelper.scheduleNotification(
                            showStartTime,
                            showEntity.prior,
                            Show(
                                description = showEntity.description,
                                image = showEntity.imageUrl,
                                title = showEntity.title,
                                genre = showEntity.genre,
                                startTimeMF = showEntity.starTimeMF,
                                endTimeMF = showEntity.endTimeMF,
                                specialisation = showEntity.specialization,
                                paId = showEntity.id, showId = showEntity.showId,
                                startTimeStamp = showEntity.startTimeStamp, endTimeStamp = showEntity.endTimeStamp,
                                channel = Channel(showEntity.channelName, showEntity.channelLogoUrl)
                            ),
                            Channel(showEntity.channelName, showEntity.channelLogoUrl),
                            myApplication,
                            false
                        )
                    }
                } else showDao.delete(showEntity)
            }
        }
    }

    /**
     * Returns null when nothing has been saved for this identifier or it was cleared.
     */
    fun retrieveViewState(identifier: String): Parcelable? {
        return viewStateMap[identifier]
    }

    fun saveViewState(identifier: String, parcelable: Parcelable?) {
        // A null parcelable clears any earlier saved state for this identifier.
        if (parcelable == null) viewStateMap.remove(identifier) else viewStateMap[identifier] = parcelable
    }

    /**
     * Overwrites any earlier position stored under the same identifier.
     */
    fun saveTabState(identifier: String, position: Int) {
        tabStateMap[identifier] = position
    }

    /**
     * Returns null when no tab position has been saved for this identifier.
     */
    fun retrieveTabState(identifier: String): Int? {
        return tabStateMap[identifier]
    }
}
