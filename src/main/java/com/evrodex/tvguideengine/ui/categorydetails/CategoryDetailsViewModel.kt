/*
 * Backs the category details screen by reading the genre key from the saved state and asking
 * CategoryDetailsRepository for that genre's shows as LiveData. The provider, regions and radio
 * setting are read from MyPreferenceManager once, when the view model is built. The fragment
 * observes showsLiveData, which wraps the show list in a Resource.
 */
package com.evrodex.tvguideengine.ui.categorydetails

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle

import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.categoryshow.CategoryDetailsRepository
import com.evrodex.tvguideengine.domain.Resource
import com.evrodex.tvguideengine.domain.domainmodel.CategoryDetailsShow
import com.evrodex.tvguideengine.helper.MyPreferenceManager

class CategoryDetailsViewModel(
    application: Application,
    handle: SavedStateHandle
) : AndroidViewModel(application) {

    /**
     * Lazy, so the repository and its database access are created on first use, which is the
     * showsLiveData initializer below.
     */
    private val categoryDetailRepo by lazy {
        CategoryDetailsRepository(
            mApplication.tvGuideWebService,
            AppDatabase.getDatabase(mApplication).categoryShow(),
            ""
        )
    }
    /**
     * Uses the same key as CategoryDetailsFragmentArgs; the !! throws at construction if the key
     * is absent.
     */
    val genre: String = handle.get<String>("genreKey")!!

    /**
     * The regions string is wrapped in brackets, so a value of a,b is sent as [a,b].
     */
    val showsLiveData: LiveData<Resource<List<CategoryDetailsShow>>> =
        categoryDetailRepo.getCategoryDetails(
            genre,
            MyPreferenceManager.getProvider(mApplication),
            "[" + MyPreferenceManager.getRegions(getApplication()) + "]",
            MyPreferenceManager.includeRadios(mApplication)
        )

    private fun includeHeaders(data: List<CategoryDetailsShow>?): List<Any> {
        return data?.toMutableList() ?: mutableListOf()
    }

    /**
     * Casts the application to MyApplication on each read, giving access to tvGuideWebService.
     */
    private val mApplication: MyApplication
        get() = getApplication()
}
