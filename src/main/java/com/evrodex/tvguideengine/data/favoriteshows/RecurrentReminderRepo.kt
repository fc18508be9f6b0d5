/*
 * Loads recurring-reminder details for a programme from the network and, when editing, overlays
 * the settings the user saved in the database. getInfo always fetches first and only then merges.
 * mergeWithDB acts only on a Success and changes its data in place. Both steps run on
 * Dispatchers.IO, and failures come back as Resource.Error carrying a ResponseCodeError code.
 */
package com.evrodex.tvguideengine.data.favoriteshows

import com.evrodex.tvguideengine.data.TvGuideService
import com.evrodex.tvguideengine.data.netmodel.RecurringReminderInfoNET
import com.evrodex.tvguideengine.data.netmodel.toRecurringReminder
import com.evrodex.tvguideengine.domain.ErrorType
import com.evrodex.tvguideengine.domain.Resource
import com.evrodex.tvguideengine.domain.domainmodel.RecurringReminderInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Response

class RecurrentReminderRepo(
    private val service: TvGuideService,
    private val favoriteShowsDAO: FavoriteShowsDAO
) {
    suspend fun getInfo(programmeId: String, edit: Boolean = false) : Resource<RecurringReminderInfo> {
        val resource = fetchFromNetwork(programmeId)
        if (edit)
            return mergeWithDB(resource)

        return resource
    }

    /**
     * Maps outcomes to codes: a thrown exception gives 400, and a successful body that fails
     * conversion also gives 400. A non-success status or a null body gives 500.
     */
    private suspend fun fetchFromNetwork(programmeId: String): Resource<RecurringReminderInfo> = withContext(Dispatchers.IO) {
        val response: Response<RecurringReminderInfoNET>

        try {
            response = service.getRecurrentReminderInfo(programmeId)
        }catch (exception: Exception) {
            return@withContext Resource.Error(null, ErrorType.ResponseCodeError(400))
        }

        if (response.isSuccessful && response.body() != null) {
            // toRecurringReminder can return null, in which case execution falls through to the
            // 400 error below.
            response.body()?.let { it.toRecurringReminder()?.let{ return@withContext Resource.Success(it) } }
            return@withContext Resource.Error(null, ErrorType.ResponseCodeError(400))
        }

        return@withContext Resource.Error(null, ErrorType.ResponseCodeError(500))
    }

    private suspend fun mergeWithDB(input: Resource<RecurringReminderInfo>) = withContext(Dispatchers.IO) {
        if (input is Resource.Success) {
            // Only the first matching row is used.
            val dbShows = favoriteShowsDAO.getShowById(input.data.programmeId)
            if (dbShows.isNotEmpty()) {
                dbShows[0].let { show ->
                    input.data.includeRepeats = show.remindForRepeats
                    input.data.prior = show.prior
                    input.data.selectedChannels = show.remindForChannels.toSet()

                    val allCh = mutableListOf<String>()
                    // Builds the union of channels: network channels first, then any saved channel
                    // the network list lacks. Example: channels [A,B,C] with selected {C,D} gives
                    // [A,B,C,D]. The stable sort then yields [C,D,A,B].
                    allCh.addAll(input.data.channels)

                    for (chanId in input.data.selectedChannels) if (!input.data.channels.contains(chanId)) allCh.add(chanId)

                    // Selected channels come first
                    input.data.channels = allCh.sortedBy { !input.data.selectedChannels.contains(it) }
                }
            }
        }
        // Returns the same object, which is mutated on success and unchanged for an Error.
        return@withContext input
    }
}
