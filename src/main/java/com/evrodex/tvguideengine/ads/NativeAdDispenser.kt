/*
 * Hands out a NativeAdWrapper that is reused for a limited number of requests before being
 * replaced. The constructor starts the first load. Each getWrappedNativeAd call then returns the
 * current loaded wrapper, rotates in a fresh one, or returns null while a replacement loads. A
 * rotated-out wrapper can be returned one last time and is destroyed at the start of the next
 * call, so the caller must be finished with it by then.
 */
package com.evrodex.tvguideengine.ads

import android.content.Context
import android.util.Log

class NativeAdDispenser(
    private val context: Context,
    private val placementId: String,
    private val validityCount: Int
) {

    private var mNativeAdWrapper: NativeAdWrapper
    /**
     * Example with validityCount 3: calls one and two return the loaded wrapper as the count goes
     * from 1 to 2 to 3. Call three sees 3 >= 3, resets the count to 1, starts a new load and
     * returns the old wrapper if it was loaded. With validityCount 1 or less, every call rotates.
     */
    private var currentCount = 1
    private var wrapperToDestroy: NativeAdWrapper? = null

    init {
        mNativeAdWrapper = NativeAdWrapper(context, placementId)
        mNativeAdWrapper.loadNativeAd()
    }

    fun getWrappedNativeAd(): NativeAdWrapper? {
        Log.d(
            "NativeAdDispenser",
            "getWrappedNativeAd  |  currentCount: $currentCount  |  validityCount:${validityCount}"
        )

        if (wrapperToDestroy != null) {
            Log.d("NativeAdDispenser", "destroying old wrapper")
            wrapperToDestroy!!.destroy()
            wrapperToDestroy = null
        }

        if (currentCount >= validityCount) {
            Log.d("NativeAdDispenser", "validity count reached, renewing ad")
            currentCount = 1
            val oldNativeAdWrapper: NativeAdWrapper = mNativeAdWrapper
            mNativeAdWrapper = NativeAdWrapper(context, placementId)
            mNativeAdWrapper.loadNativeAd()
            wrapperToDestroy = oldNativeAdWrapper
            // An old wrapper that never finished loading is still queued for destruction, and the
            // caller gets null.
            if (oldNativeAdWrapper.isAdLoaded()) {
                return oldNativeAdWrapper
            }
            return null
        }

        // An invalidated ad is replaced by a fresh wrapper, and this call returns null while the
        // new one loads.
        if (mNativeAdWrapper.isAdInvalidated()) {
            Log.d("NativeAdDispenser", "ad invalidated, renewing ad")
            mNativeAdWrapper = NativeAdWrapper(context, placementId)
            mNativeAdWrapper.loadNativeAd()
            return null
        }
        if (mNativeAdWrapper.isAdLoaded()) {
            Log.d("NativeAdDispenser", "validity count is still valid, returning the old wrapper")
            currentCount++
            return mNativeAdWrapper
        }
        // A wrapper that is neither loaded nor loading is replaced. One that is still loading is
        // left to finish, and null is returned meanwhile.
        if (!mNativeAdWrapper.isAdLoading()) {
            Log.d("NativeAdDispenser", "ad is not loading nor loaded, renewing...")
            mNativeAdWrapper = NativeAdWrapper(context, placementId)
            mNativeAdWrapper.loadNativeAd()
        }
        return null
    }
}
