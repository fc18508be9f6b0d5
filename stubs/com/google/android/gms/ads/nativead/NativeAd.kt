// Stand-in for the Google Mobile Ads native-ad types (com.google.android.gms.ads.nativead, v20+). Ads never
// fill here, so no NativeAd is ever made; AdLoader reports each load as failed.
package com.google.android.gms.ads.nativead

abstract class NativeAd {
    abstract fun destroy()

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}
