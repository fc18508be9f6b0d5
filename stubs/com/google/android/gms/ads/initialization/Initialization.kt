// Stand-in for the Google Mobile Ads SDK initialisation types (com.google.android.gms.ads.initialization): the
// status handed to MobileAds.initialize's listener. No adapters here.
package com.google.android.gms.ads.initialization

class AdapterStatus(val description: String, val latency: Int)

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
