/*
 * Retrofit interface for the support-mail endpoint. create builds a client whose base URL comes
 * from resources, and Gson serializes the request body and parses the reply.
 */
package com.evrodex.tvguideengine.data

import android.content.Context
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.netmodel.SupportMailPostModel
import com.evrodex.tvguideengine.data.netmodel.SupportMailResponse
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Priority-support mail, sent as JSON to the TV-guide host (R.string.host).
 */
interface SupportMailService {
    /**
     * Relative path joined to the base URL, which Retrofit requires to end in '/'.
     */
    @POST("api/support/sendmail")
    suspend fun sendSupportMail(@Body data: SupportMailPostModel): Response<SupportMailResponse>

    companion object {
        // Builds a new Retrofit instance on every call. A Response return means non-2xx replies
        // don't throw; callers check isSuccessful.
        fun create(context: Context): SupportMailService = Retrofit.Builder()
            .baseUrl(context.getString(R.string.host))
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(SupportMailService::class.java)
    }
}
