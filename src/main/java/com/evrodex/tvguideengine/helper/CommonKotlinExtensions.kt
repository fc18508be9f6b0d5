/*
 * Small shared helpers: view visibility from booleans, string decoding and parsing, an OkHttp
 * network interceptor, a suspending wrapper around Facebook native ad loading, night-mode defaults
 * by API level, and a two-way mapping between prior values and spinner positions.
 */
package com.evrodex.tvguideengine.helper

import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.google.gson.Gson
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.CacheControl
import okhttp3.Interceptor

/**
 * Compiled anew on every access. It matches forms such as "s2e5" or "series-2-episode-5"
 * case-sensitively, with the season in group 1 and the episode in group 2.
 */
val SERIES_PATTERN get() = Pattern.compile("(?:series|s)-*(\\d+)-*(?:e|episode)-*(\\d+)")

const val POINT = "•"

fun Boolean.getVisibility(): Int = if (this) View.VISIBLE else View.GONE

fun Boolean.getVisibilityInverse(): Int = if (this) View.GONE else View.VISIBLE

fun String.decodeUTF8() = URLDecoder.decode(this, "UTF-8")

/**
 * Uppercases only the first character when it is a word character, e.g. "hello world" becomes
 * "Hello world".
 */
fun String.camelCase() = replace("^\\w".toRegex()) { it.value.uppercase() }

/**
 * Returns the first season number found, e.g. "show-s02e05" gives "02", or null without a match.
 */
fun String.getSEASON() = SERIES_PATTERN.matcher(this).run { if (find()) group(1) else null }

/**
 * Falls back to an empty JSON array string if serialization throws.
 */
fun List<String>.toJsonString() = try { Gson().toJson(this) } catch (e: Exception) { "[]" }

fun TextView.isTextEllipsized() = layout.getEllipsisCount(lineCount - 1) > 0

fun getNetworkInterceptor(): Interceptor = Interceptor { chain ->
    val url = chain.request().url().toString()
    // One second for the live shows endpoint, 86,400 seconds (a day) for every other URL.
    val maxStale = if (url.contains("/api/channels/liveshows")) 1 else 24 * 60 * 60
    CacheControl.Builder().maxStale(maxStale, TimeUnit.SECONDS).build()
    val request = chain.request()
    // the built request is not used; the original request is sent unchanged
    request.newBuilder()
        .header("Cache-Control", "public, only-if-cached, max-stale=${60 * 60}")
        .build()
    chain.proceed(request)
}

/**
 * Suspends until the listener fires, then resumes with this same ad on success or with null on
 * error.
 */
suspend fun NativeAd.loadAdSync(): NativeAd? = suspendCancellableCoroutine { cont ->
    loadAd(buildLoadAdConfig().withAdListener(object : NativeAdListener {

        override fun onError(ad: Ad?, error: AdError?) = cont.resume(null)

        override fun onAdLoaded(ad: Ad?) = cont.resume(this@loadAdSync)

        override fun onAdClicked(ad: Ad?) {}

        override fun onLoggingImpression(ad: Ad?) {}
        override fun onMediaDownloaded(ad: Ad?) {}
    }).build())
}

fun defaultSystemTheme(): Int {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
    } else {
        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }
}

fun isDefaultSystemTheme(state: Int) = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
    (state == AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY) else (state == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

/**
 * Maps 5, 10, 15, 30 and 60 to positions 1 to 5 and any other value to 0;
 * getSpinnerPositionToPrior is its inverse, with 0 for unknown positions.
 */
fun getPriorToSpinnerPosition(priorToSpinnerPosition: Int): Int {
    return when (priorToSpinnerPosition) {
        5 -> 1
        10 -> 2
        15 -> 3
        30 -> 4
        60 -> 5
        else -> 0
    }
}

fun getSpinnerPositionToPrior(spinnerPositionToPrior: Int): Int {
    return when (spinnerPositionToPrior) {
        1 -> 5
        2 -> 10
        3 -> 15
        4 -> 30
        5 -> 60
        else -> 0
    }
}
