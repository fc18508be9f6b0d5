/*
 * Keeps a small pool of AdMob native ads, loading three at construction and topping up when fewer
 * than two remain. getNativeAd removes the oldest ad from mAdList and keeps it in mRecycleBin,
 * keyed by hash code, until recycleUsedAd or destroy destroys it. Ads reach mAdList only through
 * the forNativeAd callback, so a load's results arrive later, not within the call that asked for
 * them.
 */
package com.evrodex.tvguideengine.ads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class NativeAdmobAdDispenser(private val context: Context, private val unitId: String) {
    private var adLoader: AdLoader? = null

    private val mAdList = mutableListOf<NativeAd>()
    private val mRecycleBin = hashMapOf<Int, NativeAd>()

    companion object {
        const val TAG = "NativeAdmobAdDispenser"
    }
    init {
        loadAds(3)
    }

    fun getNativeAd(): NativeAd? {
        Log.d(TAG, "asking for an ad. available ads: ${mAdList.size}  recyclableAds: ${mRecycleBin.size}")
        if (adLoader == null) return null

        // Example: with one ad left and no load running, 3 - 1 = 2 more are requested. With two or
        // more ads left, nothing is requested.
        if (mAdList.size < 2 && !adLoader!!.isLoading) {
            loadAds(3 - mAdList.size)
        }

        return if (mAdList.isEmpty()) {
            null
        } else {
            mAdList.removeAt(0).apply {
                mRecycleBin[this.hashCode()] = this
            }
        }.also {
            if (it == null) Log.d(TAG, "no ads ready yet, returning null")
        }
    }

    private fun loadAds(adCount: Int) {
        Log.d(TAG, "loading ads. count: $adCount")
        // Each call replaces adLoader, so isLoading reflects only the latest request.
        adLoader = AdLoader.Builder(context, unitId)
            .forNativeAd { nativeAd: NativeAd ->
                Log.d(TAG, "Ad loaded, adding to ad list")
                mAdList.add(nativeAd)
            }
            .withAdListener(object : AdListener() {})
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                .build()
            )
            .build()

        val adRequest = AdRequest.Builder().build()

        // A count of zero or less sends no request.
        if (adCount == 1) {
            adLoader?.loadAd(adRequest)
        } else if (adCount > 1) {
            adLoader?.loadAds(adRequest, adCount)
        }

    }

    fun recycleUsedAd(nativeAd: NativeAd) {
        // Ads handed out by getNativeAd are found by hash code and removed. Any other ad is still
        // destroyed.
        if (mRecycleBin.containsKey(nativeAd.hashCode())) {
            Log.d(TAG, "recycling ad with hash: ${nativeAd.hashCode()}")
            mRecycleBin.remove(nativeAd.hashCode())?.destroy()
        } else {
            Log.d(TAG, "no ad found with the hash: ${nativeAd.hashCode()}")
            nativeAd.destroy()
        }
    }

    fun destroy() {
        mRecycleBin.values.forEach { it.destroy() }
        mRecycleBin.clear()

        mAdList.forEach { it.destroy() }
        mAdList.clear()
    }
}
