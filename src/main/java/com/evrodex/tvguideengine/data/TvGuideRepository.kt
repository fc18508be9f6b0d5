/*
 * Wraps a TvGuideService behind a single process-wide instance, which initialize must create once
 * before getInstance can return it. Each query is a suspend call that forwards its arguments to
 * one service endpoint and returns the Retrofit Response unchanged. Checking the status and the
 * body is left to the caller. The token stored by setAccessToken is attached to every request
 * except getCategories. Before any token is set, or after invalidateAccessToken, orEmpty sends an
 * empty string instead.
 */
package com.evrodex.tvguideengine.data

import com.evrodex.tvguideengine.data.netmodel.CategoriesResponseModel
import com.evrodex.tvguideengine.data.netmodel.ListChannelsResponse
import com.evrodex.tvguideengine.data.netmodel.SearchResponseModel
import com.evrodex.tvguideengine.data.netmodel.ShallowChannelResponseModel
import com.evrodex.tvguideengine.domain.domainmodel.Show
import retrofit2.Response

// Singleton Repository
class TvGuideRepository(private val service: TvGuideService) {
    /**
     * Every request made after a change reads this single token, and each call to setAccessToken
     * replaces it.
     */
    private var accessToken: String? = null

    fun setAccessToken(token: String) {
        accessToken = token
    }

    fun invalidateAccessToken() {
        accessToken = null
    }

    suspend fun getLiveShows(
        channels: String?,
        provider: String?,
        regions: String?,
        includeRadios: Boolean? = false
    ): Response<ListChannelsResponse> {
        // The service receives the arguments in a different order from this method's parameters:
        // provider and regions come before channels.
        return service.liveShows(
            provider, regions, channels, includeRadios, accessToken.orEmpty()
        )
    }

    suspend fun getChannelLiveShow(
        country: String?,
        channelId: String?
    ): Response<ListChannelsResponse> {
        return service.getChannelById(
            country, channelId, accessToken.orEmpty()
        )
    }

    suspend fun getTimelineData(
        isoStartDate: String?,
        isoEndDate: String?,
        channels: String?,
        provider: String?,
        regions: String?,
        includeRadios: Boolean? = false
    ): Response<ListChannelsResponse> {
        // This call differs from getPrimetimeData only in the literal true passed in sixth
        // position to listChannels.
        return service.listChannels(
            channels, isoStartDate, isoEndDate,
            provider, regions, true, includeRadios, accessToken.orEmpty()
        )
    }

    suspend fun getPrimetimeData(
        isoStartDate: String?,
        isoEndDate: String?,
        channels: String?,
        provider: String?,
        regions: String?,
        includeRadios: Boolean? = false
    ): Response<ListChannelsResponse> {
        return service.listChannels(
            channels,
            isoStartDate,
            isoEndDate,
            provider, regions, false, includeRadios, accessToken.orEmpty()
        )
    }

    /**
     * The single channelId is wrapped in a one-element JSON array string, so abc becomes ["abc"],
     * and passed as the channels argument of listChannels.
     */
    suspend fun getChannelDetails(
        channelId: String?,
        isoStartDate: String?,
        isoEndDate: String?,
        provider: String?,
        regions: String?,
        includeRadios: Boolean? = false
    ): Response<ListChannelsResponse> =
        service.listChannels(
            "[\"$channelId\"]",
            isoStartDate,
            isoEndDate,
            provider, regions, false, includeRadios, accessToken.orEmpty()
        )

    suspend fun getShowById(id: String?): Response<Show> {
        return service.getShowById(id, accessToken.orEmpty())
    }

    suspend fun search(
        query: String?,
        provider: String?,
        regions: String?
    ): Response<SearchResponseModel> {
        // The service receives regions before provider, which is the reverse of this method's
        // parameter order.
        return service.search(query, regions, provider, accessToken.orEmpty())
    }

    /**
     * regions has a default but comes before provider, so a call that passes only a provider must
     * name that argument.
     */
    suspend fun getShallowChannels(
        regions: String? = null,
        provider: String?
    ): Response<ShallowChannelResponseModel> {
        return service.getShallowChannels(regions, provider, accessToken.orEmpty())
    }

    suspend fun getCategories(provider: String?): Response<CategoriesResponseModel> {
        // This is the only request in the repository sent without the access token.
        return service.getCategories(provider)
    }

    companion object {
        @Volatile
        private var INSTANCE: TvGuideRepository? = null
        private const val KEY_CACHE_HASH = "cache_hash"
        private const val KEY_PREF_CACHE = "tv_guide_repo_cache"

        /**
         * Because the method is synchronized, two concurrent calls cannot both pass the null
         * check; any second call throws IllegalStateException.
         */
        @Synchronized
        fun initialize(tvGuideService: TvGuideService) {
            if (INSTANCE != null)
                throw IllegalStateException("Repository already initialized.")

            INSTANCE = TvGuideRepository(tvGuideService)
        }

        /**
         * The volatile INSTANCE makes the write from initialize visible to other threads; a call
         * made before initialize throws IllegalStateException.
         */
        fun getInstance(): TvGuideRepository {
            if (INSTANCE == null)
                throw IllegalStateException("Repository has to be initialized before use.")

            return INSTANCE!!
        }
    }
}
