/*
 * Loads a programme's episodes on the IO dispatcher and publishes them as LiveData, so observers
 * receive either the mapped domain list or an empty list, never an error.
 */
package com.evrodex.tvguideengine.data.showocc

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.evrodex.tvguideengine.data.TvGuideService
import com.evrodex.tvguideengine.data.netmodel.toEpisodes
import com.evrodex.tvguideengine.domain.domainmodel.Episode
import kotlinx.coroutines.Dispatchers

class ShowOccRepository(private val service: TvGuideService) {

    /**
     * A non-null programmeId always wins and programmeTitle is then ignored; only a null id falls
     * back to the title lookup.
     */
    fun getEpisodes(
        programmeId: String?,
        programmeTitle: String?,
        provider: String,
        regions: String
    ): LiveData<List<Episode>> = liveData(Dispatchers.IO) {
        try {
            val response =
                if (programmeId != null) service.getShowEpisodes(programmeId, provider, regions)
                else service.getShowEpisodesByTitle(programmeTitle.orEmpty(), provider, regions)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                emit(body.result.toEpisodes())
            } else {
                emit(emptyList<Episode>())
                // Handled by the catch below, which emits an empty list again
                throw IllegalStateException(response.message())
            }
        } catch (e : Exception) {
            // Exceptions thrown by the service call or by toEpisodes also land here, so every
            // failure looks the same as an empty result.
            emit(emptyList<Episode>())
        }
    }
}
