// Stand-in for the coroutine extensions of Play Billing's billing-ktx 4.x (not served on Maven Central): suspend
// forms of the real Play Billing 4.0.0 asynchronous calls, which do the work.
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** The answer of querySkuDetails: the billing result and the details found (null when the query failed). */
data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    suspendCancellableCoroutine { continuation ->
        querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            continuation.resume(SkuDetailsResult(billingResult, skuDetailsList))
        }
    }

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    suspendCancellableCoroutine { continuation ->
        acknowledgePurchase(params) { billingResult -> continuation.resume(billingResult) }
    }
