package com.evrodex.tvguideengine.data.categoryshow

import androidx.lifecycle.LiveData
import com.evrodex.tvguideengine.data.TvGuideService
import com.evrodex.tvguideengine.domain.Resource
import com.evrodex.tvguideengine.domain.domainmodel.CategoryDetailsShow

/**
 * Shows of a genre: the cached rows first, then the server's, kept in the cache.
 */
class CategoryDetailsRepository(val ws: TvGuideService, val categoryShowDAO: CategoryShowDAO, token: String) {
    fun getCategoryDetails(genre: String, provider: String, region: String, includeRadios: Boolean): LiveData<Resource<List<CategoryDetailsShow>>> =
        CategoryDetailsResource(this, genre, provider, region, includeRadios).liveData
}
