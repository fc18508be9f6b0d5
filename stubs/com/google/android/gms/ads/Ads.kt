// Stand-in for the Google Mobile Ads SDK (play-services-ads v20+ API, com.google.android.gms.ads) as the app
// calls it. Served only as 19.0.1, which lacks this API. No ad service here: ads never fill, and each load
// ends in its failure callback, posted on the main looper as the SDK does.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * Imitates the Mobile Ads API the app calls without ever filling an ad: each AdLoader load becomes
 * a "No fill." LoadAdError posted to the main looper by postNoFill, and isLoading stays true until
 * that callback runs.
 */
internal fun postNoFill(onFailure: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { onFailure(LoadAdError("No fill.")) }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor(private val width: Int, private val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LARGE_BANNER = AdSize(320, 100)
        @JvmField val FULL_BANNER = AdSize(468, 60)
        @JvmField val FLUID = AdSize(-3, -4)
        @JvmField val SMART_BANNER = AdSize(-1, -2)
    }
}

/** A banner view: it stays empty, since no request is ever filled. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    /**
     * The body is empty, so nothing loads and no callback follows, whereas the real AdView starts
     * an ad request here.
     */
    fun loadAd(request: AdRequest) {
    }
}

open class AdError(val message: String, private val cause: AdError? = null) {
    fun getCause(): AdError? = cause
}

class LoadAdError(message: String) : AdError(message)

open class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {
    }
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {
    }

    open fun onAdDismissedFullScreenContent() {
    }

    open fun onAdFailedToShowFullScreenContent(adError: AdError?) {
    }
}

class AdLoader private constructor(private val listener: AdListener?) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) = loadAds(request, 1)

    fun loadAds(request: AdRequest, count: Int) {
        isLoading = true
        postNoFill {
            isLoading = false
            listener?.onAdFailedToLoad(it)
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null

        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = this

        fun withAdListener(listener: AdListener) = apply { this.listener = listener }

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(listener)
    }
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: com.google.android.gms.ads.initialization.OnInitializationCompleteListener) {
        val start = System.currentTimeMillis()
        Handler(Looper.getMainLooper()).post {
            val sdk = com.google.android.gms.ads.initialization.AdapterStatus(
                "Stand-in SDK: no mediation adapters, ads never fill", (System.currentTimeMillis() - start).toInt())
            listener.onInitializationComplete(
                com.google.android.gms.ads.initialization.InitializationStatus(mapOf(MobileAds::class.java.name to sdk)))
        }
    }
}
