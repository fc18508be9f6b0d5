package com.evrodex.tvguideengine.data

import android.os.Looper
import androidx.lifecycle.LiveData
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Paths asked of the fake server, in order. */
val requestedPaths = mutableListOf<String>()

/**
 * The app's TvGuideService built as MyApplication builds it, answering from [answers]
 * (path to status and JSON) instead of the network.
 */
fun fakeService(vararg answers: Pair<String, Pair<Int, String>>): TvGuideService {
    val client = OkHttpClient.Builder().addInterceptor { chain ->
        val path = chain.request().url().encodedPath()
        requestedPaths += path
        val (code, json) = answers.toMap()[path] ?: (404 to "{}")
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("fake")
            .body(ResponseBody.create(MediaType.get("application/json"), json)).build()
    }.build()
    return Retrofit.Builder().baseUrl("http://127.0.0.1/").addConverterFactory(GsonConverterFactory.create())
        .client(client).build().create(TvGuideService::class.java)
}

/** Observes until [count] values came (running the main looper meanwhile) and returns them. */
fun <T> LiveData<T>.awaitValues(count: Int): List<T> {
    val values = mutableListOf<T>()
    observeForever { values += it }
    val deadline = System.currentTimeMillis() + 5000
    while (values.size < count && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return values
}
