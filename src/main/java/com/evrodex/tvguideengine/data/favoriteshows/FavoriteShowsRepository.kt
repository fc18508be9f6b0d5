/*
 * Merges locally stored favourite shows with live programme details from the network and exposes
 * the result through one shared MediatorLiveData. getFavoriteShows attaches the DAO's LiveData as
 * the mediator's source only when the three-minute window since the last processed response has
 * passed. Each database emission then sends one network request covering every stored programme
 * id, and the callback posts the merged list. The write methods go straight to the DAO, and
 * observers see their effect only through a new emission of the attached source.
 */
package com.evrodex.tvguideengine.data.favoriteshows

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import com.evrodex.tvguideengine.data.TvGuideService
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import com.evrodex.tvguideengine.data.dbmodel.toFavoriteShow
import com.evrodex.tvguideengine.data.netmodel.FavoriteProgInfoResponse
import com.evrodex.tvguideengine.data.netmodel.stringToTimestamp
import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow
import com.evrodex.tvguideengine.helper.toJsonString

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavoriteShowsRepository(
    private val favoriteShowsDAO: FavoriteShowsDAO,
    private val service: TvGuideService,
) {
    /**
     * Window length in seconds, multiplied by 1000 in cacheValid because lastNetworkFetch holds
     * milliseconds: 3 * 60 = 180 s, which is 180000 ms.
     */
    private val dataExpiryTimeSeconds = 3 * 60
    /**
     * Starts at zero, so cacheValid is false on the first call. It is only set after a successful
     * response with a body, so an empty database or a failed request leaves it unchanged and the
     * next call refreshes again.
     */
    private var lastNetworkFetch: Long = 0L
    /**
     * Example: with a fetch at 1000000 ms, a call at 1150000 ms gives 150000 < 180000, so the
     * cache is valid. At 1200000 ms the difference is 200000, so it is not.
     */
    private val cacheValid
        get() = System.currentTimeMillis() - lastNetworkFetch < dataExpiryTimeSeconds * 1000
    /**
     * Remembers the attached DAO source so the next refresh can detach it. Otherwise old sources
     * stay attached, and every database change fires one network request per attached source.
     */
    private var tempSource: LiveData<List<FavoriteShowDB>>? = null

    private val mediatorLiveData = MediatorLiveData<List<FavoriteShow>>()

    /**
     * While the cache is valid, this returns the same mediator without re-fetching, so observers
     * keep the last posted list. The provider and regions used are those captured when the current
     * source was attached.
     */
    fun getFavoriteShows(provider: String, regions: String): LiveData<List<FavoriteShow>> {
        if (cacheValid)
            return mediatorLiveData

        tempSource?.let{mediatorLiveData.removeSource(it)}
        val dataSource = favoriteShowsDAO.getAll().also { tempSource = it }

        mediatorLiveData.addSource(dataSource) { dbShows ->

            if (dbShows.isEmpty()) {
                // An empty table posts an empty list without calling the network.
                mediatorLiveData.postValue(emptyList())
                return@addSource
            }

            // Example: stored ids "a" and "b" give "a,b".
            val programmes = dbShows.joinToString(separator = ",") { it.programmeId }

            // The request runs asynchronously. postValue is used because it can be called from
            // whatever thread delivers the callback.
            service.fetchProgrammeInfoAsync(programmes, provider, regions).enqueue(object : Callback<FavoriteProgInfoResponse?> {
                override fun onFailure(call: Call<FavoriteProgInfoResponse?>, t: Throwable) {
                    mediatorLiveData.postValue(listOf())
                }

                override fun onResponse(
                    call: Call<FavoriteProgInfoResponse?>,
                    response: Response<FavoriteProgInfoResponse?>
                ) {
                    // Covers a non-2xx status and an empty body alike.
                    if (!response.isSuccessful || response.body() == null) {
                        mediatorLiveData.postValue(listOf())
                        return
                    }

                    val respMap = response.body()!!.result

                    val favShows: MutableList<FavoriteShow> = mutableListOf()

                    for (dbShow in dbShows) {

                        val favShow = dbShow.toFavoriteShow()

                        // Shows missing from the response are still added, without an occurrence
                        // set here.
                        if (respMap.containsKey(dbShow.programmeId)) {
                            respMap[dbShow.programmeId]!!.let { show ->
                                val channelName = show.channel.name!!
                                val imageUrl = show.previewPicture!!
                                val startsAt = show.startTimeString!!.stringToTimestamp()!!
                                val endsAt = show.endTimeString!!.stringToTimestamp()!!

                                favShow.occurrence = FavoriteShow.Occurrence(channelName, imageUrl, startsAt, endsAt)
                            }
                        }

                        favShows.add(favShow)
                    }

                    // The list keeps the database order.
                    mediatorLiveData.postValue(favShows)

                    lastNetworkFetch = System.currentTimeMillis()
                }
            })
        }

        return mediatorLiveData
    }

    /**
     * New rows start with prior 0 and no scheduled shows, and are stamped with the current time.
     */
    suspend fun addShow(favoriteShow: FavoriteShow) {
        favoriteShowsDAO.addShow(
            FavoriteShowDB(programmeId = favoriteShow.programmeId,
                            title = favoriteShow.title,
                            image = favoriteShow.previewUrl,
                            addedTimestamp = System.currentTimeMillis(),
                            recurrentEnabled = favoriteShow.reminder.isActive,
                            remindForRepeats = favoriteShow.reminder.remindForRepeats,
                            remindForChannels = favoriteShow.reminder.remindForChannels,
                            prior = 0,
                            scheduledShows = listOf()
            )
        )
    }

    suspend fun updateReminder(programmeId: String, reminder: FavoriteShow.RecurringReminder) {

        // Both lists are stored as JSON strings.
        val channelsOrderedList = reminder.remindForChannels.toJsonString()
        val scheduledRemindersList = reminder.scheduledShows.toJsonString()

        favoriteShowsDAO.updateReminder(programmeId, reminder.isActive, reminder.remindForRepeats,
                                        reminder.prior, channelsOrderedList, scheduledRemindersList)
    }

    suspend fun removeShow(favoriteShow: FavoriteShow) {
        favoriteShowsDAO.deleteById(favoriteShow.programmeId)
    }

    suspend fun toggleRecurringReminder(programmeId: String, enable: Boolean) {
        if (enable) favoriteShowsDAO.enableRecurringReminder(programmeId)
        else favoriteShowsDAO.disableRecurringReminder(programmeId)
    }
}
