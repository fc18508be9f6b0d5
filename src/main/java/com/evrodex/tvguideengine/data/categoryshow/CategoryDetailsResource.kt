/*
 * Keeps the shows of one genre in step between the local database and the web service by filling
 * in the steps of NetworkBoundLiveResource. The two database reads give the cached list once or as
 * LiveData, the web service call gets fresh data, and saveCallResult writes that data back.
 * shouldFetch returns true whatever is cached, so the base class is always asked to go to the
 * network.
 */
package com.evrodex.tvguideengine.data.categoryshow

import androidx.lifecycle.LiveData

import com.evrodex.common.map
import com.evrodex.tvguideengine.data.NetworkBoundLiveResource
import com.evrodex.tvguideengine.data.dbmodel.toCategoryShow
import com.evrodex.tvguideengine.data.netmodel.GenreShowResponse
import com.evrodex.tvguideengine.data.netmodel.toCategoryShowDB
import com.evrodex.tvguideengine.domain.domainmodel.CategoryDetailsShow

import retrofit2.Response

class CategoryDetailsResource(private val repository: CategoryDetailsRepository,
                              private val genre: String,
                              private val provider: String,
                              private val region: String,
                              private val includeRadios: Boolean) :
    NetworkBoundLiveResource<List<CategoryDetailsShow>, GenreShowResponse>() {
    override suspend fun loadFromDbSync(): List<CategoryDetailsShow> {
        // Only genre keys the database queries, so results for other provider, region or
        // includeRadios values share the same cached rows.
        return repository.categoryShowDAO.getByGenreSync(genre).toCategoryShow()
    }

    override fun loadFromDb(): LiveData<List<CategoryDetailsShow>?> {
        return repository.categoryShowDAO.getByGenre(genre).map { it.toCategoryShow() }
    }

    override suspend fun fetchFromNetwork(): Response<GenreShowResponse> {
        return repository.ws.findShowsByGenre(genre, provider, region, includeRadios)
    }

    override suspend fun saveCallResult(item: GenreShowResponse, cachedData: List<CategoryDetailsShow>?) {
        item.toCategoryShowDB().let {
            // When the response equals the cached list, nothing is written, which saves a delete
            // and insert pass.
            if (it == cachedData) {
                return
            }
            // Deleting the genre first stops shows missing from the new response from staying next
            // to the new rows.
            repository.categoryShowDAO.deleteByGenre(genre)
            repository.categoryShowDAO.insertAll(it)
        }
    }

    override fun shouldFetch(data: List<CategoryDetailsShow>?): Boolean {
        return true
    }
}
