/*
 * Declares the Retrofit endpoints for the TV guide backend: channel listings, live shows, show
 * details and episodes, programme info, genre, category and search lookups, and recurring reminder
 * data. Most calls are suspend functions that return a Response wrapper, so callers check the
 * status and read the body themselves. fetchProgrammeInfoAsync hits the same URL as
 * fetchProgrammeInfo but returns a Call, for use outside coroutines. Retrofit leaves out of the
 * URL any query parameter whose value is null, while Kotlin default values are sent like any other
 * argument.
 */
package com.evrodex.tvguideengine.data

import com.evrodex.tvguideengine.data.netmodel.CategoriesResponseModel
import com.evrodex.tvguideengine.data.netmodel.FavoriteProgInfoResponse
import com.evrodex.tvguideengine.data.netmodel.GenreShowResponse
import com.evrodex.tvguideengine.data.netmodel.ListChannelsResponse
import com.evrodex.tvguideengine.data.netmodel.RecurringReminderInfoNET
import com.evrodex.tvguideengine.data.netmodel.RecurringSchedulingInfoResponse
import com.evrodex.tvguideengine.data.netmodel.SearchResponseModel
import com.evrodex.tvguideengine.data.netmodel.ShallowChannelResponseModel
import com.evrodex.tvguideengine.data.netmodel.ShowNextEpisodesResponse
import com.evrodex.tvguideengine.domain.domainmodel.Show
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface TvGuideService {

    /**
     * shallow is always sent and defaults to false. includeRadios is left out of the query only
     * when a caller passes null. token is required on every call.
     */
    @GET("api/channels/tvshows")
    suspend fun listChannels(@Query("channels") channels: String?,
                             @Query("startdate") startDate: String?,
                             @Query("enddate") endDate: String?,
                             @Query("provider") provider: String?,
                             @Query("regions") regions: String?,
                             @Query("shallow") shallow: Boolean = false,
                             @Query("includeradios") includeRadios: Boolean? = false,
                             @Query("token") token: String
                             ): Response<ListChannelsResponse>

    /**
     * channels defaults to the literal text "[]", so the parameter is sent even when a caller
     * names no channels. Passing null leaves it out of the query.
     */
    @GET("api/channels/liveshows")
    suspend fun liveShows(@Query("provider") provider: String?,
                          @Query("regions") regions: String?,
                          @Query("channels") channels: String?="[]",
                          @Query("includeradios") includeRadios: Boolean? = false,
                          @Query("token") token: String
    ): Response<ListChannelsResponse>



    /**
     * The body is deserialized straight into the domain Show model, not into a separate network
     * model.
     */
    @GET("api/shows/getshowdetail")
    suspend fun getShowById(@Query("id") showId: String?,
                            @Query("token") token: String
    ): Response<Show>

    /**
     * All three values are required and no token is sent, unlike the channel endpoints.
     */
    @GET("api/shows/nextshows")
    suspend fun getShowEpisodes(@Query("programid") programId: String,
                            @Query("provider") provider: String,
                            @Query("regions") regions: String,
    ): Response<ShowNextEpisodesResponse>

    /**
     * The value of programId is sent as the title query parameter, not as a program id.
     */
    @GET("api/shows/nextshowsbytitle")
    suspend fun getShowEpisodesByTitle(@Query("title") programId: String,
                                @Query("provider") provider: String,
                                @Query("regions") regions: String,
    ): Response<ShowNextEpisodesResponse>

    /**
     * Several ids travel together in the single programids string. The format of that string is
     * left to the caller.
     */
    @GET("api/shows/fetchprograminfo")
    suspend fun fetchProgrammeInfo(@Query("programids") programIds: String,
                                   @Query("provider") provider: String,
                                   @Query("regions") regions: String
    ): Response<FavoriteProgInfoResponse>

    @GET("api/shows/fetchprograminfo")
    fun fetchProgrammeInfoAsync(@Query("programids") programIds: String,
                                @Query("provider") provider: String,
                                @Query("regions") regions: String
    ): Call<FavoriteProgInfoResponse>

    /**
     * The region argument is sent under the regions key, and includeRadios has no default here.
     */
    @GET("api/shows/findbygenre")
    suspend fun findShowsByGenre(@Query("genre") genre: String,
                                   @Query("provider") provider: String,
                                    @Query("regions") region: String,
                                   @Query("includeradios") includeRadios: Boolean
    ): Response<GenreShowResponse>


    @GET("api/channels/findchannels")
    suspend fun getShallowChannels( @Query("regions") region: String?,
                                    @Query("provider") provider: String?,
                                    @Query("token") token: String,
                                    ): Response<ShallowChannelResponseModel>

    @GET("api/shows/category")
    suspend fun getCategories(
        @Query("provider") provider: String?
    ): Response<CategoriesResponseModel>

    /**
     * region defaults to null, so regions is left out of the query unless a caller supplies it.
     */
    @GET("api/channels/search")
    suspend fun search(
        @Query("filter") filter: String?,
        @Query("regions") region: String?=null,
        @Query("provider") provider: String?,
        @Query("token") token: String
    ): Response<SearchResponseModel>

    /**
     * The body shares its response type with listChannels and liveShows, so the same parsing
     * applies to a single channel lookup.
     */
    @GET("api/channels/livetvguide")
    suspend fun getChannelById(
        @Query("country") country: String?,
        @Query("id") id: String?,
        @Query("token") token: String
    ): Response<ListChannelsResponse>

    @GET("api/shows/programinfo")
    suspend fun getRecurrentReminderInfo(
        @Query("programid") programId: String
    ): Response<RecurringReminderInfoNET>

    /**
     * FormUrlEncoded is needed for the Field parameter. postBody goes as the programs form field,
     * and the reply is parsed as a JSON array.
     */
    @FormUrlEncoded
    @POST("api/shows/recurringreminderinfo")
    suspend fun getShowRecurringData(@Field("programs") postBody: String): Response<List<RecurringSchedulingInfoResponse>>

}
