/*
 * Ranks purchases by SKU and writes timestamped debug messages to Firebase Realtime Database.
 */
package com.evrodex.tvguideengine.billing

import android.util.Log
import com.android.billingclient.api.Purchase
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId

/**
 * Yearly premium returns at once; any premium_version purchase replaces the current pick, but
 * remove_all_ads is taken only while nothing is picked yet, because && binds tighter than ||.
 */
fun List<Purchase>.getSuperiorPurchase(): Purchase? {

    var basicPurchase: Purchase? = null

    for (purchase in this) {
        if (purchase.skus.contains("premium_version_yearly")) {
            return purchase
        } else if (purchase.skus.contains("premium_version")
            || purchase.skus.contains("remove_all_ads") && basicPurchase == null
        ) {
            basicPurchase = purchase
        }
    }

    return basicPurchase
}

fun logToDatabase(message: String) {
    val instanceId = FirebaseInstanceId.getInstance().id
    Log.d("logToDatabase", "logToDatabase: $instanceId")
    // Messages written in the same millisecond share a key, so the later one overwrites the
    // earlier.
    FirebaseDatabase.getInstance().getReference("test/remoteLogs/$instanceId").child(System.currentTimeMillis().toString()).setValue(message)
}
