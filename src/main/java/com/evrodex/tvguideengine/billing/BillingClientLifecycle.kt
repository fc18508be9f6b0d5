/*
 * Wraps one BillingClient behind lifecycle callbacks and publishes its results as LiveData and
 * single events. The setup result completes the connection deferred, which gates the suspend
 * queries, and a successful setup triggers the SKU and purchase queries. A disconnect or destroy
 * swaps in a fresh deferred once the old one has resolved, so later callers wait for the next
 * setup. Purchases arrive by two routes: the listener for new ones and queryPurchases for stored
 * ones, and both acknowledge paid purchases.
 */
package com.evrodex.tvguideengine.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.evrodex.tvguideengine.ui.common.BillingViewModel
import com.evrodex.tvguideengine.ui.common.SingleLiveEvent
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The application's one Play Billing client. It connects when an activity it observes is created, then loads the
 * subscription SKUs and the user's purchases. Where there is no store, the connection ends unavailable, no plans are
 * offered and every query answers with nothing, so the account stays unpaid.
 */
class BillingClientLifecycle private constructor(private val app: Application) : DefaultLifecycleObserver,
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Latest subscription list, pending purchases included, from either the purchase listener or
     * queryPurchases.
     */
    val purchases = MutableLiveData<List<Purchase>>()
    val skusWithSkuDetails = MutableLiveData<Map<String, SkuDetails>>()
    /**
     * Fires once per newly PURCHASED item from the listener, never for purchases found by
     * queryPurchases.
     */
    val newPurchaseEvent = SingleLiveEvent<Purchase>()
    val purchaseUpdateEvent = SingleLiveEvent<List<Purchase>>()

    private lateinit var billingClient: BillingClient
    /**
     * Resolves with the first setup result; completing it again does nothing, so only the first
     * answer per connection counts.
     */
    private var connection = CompletableDeferred<Boolean>()

    override fun onCreate(owner: LifecycleOwner) {
        // The client is built once and reused when another observed activity is created.
        if (!::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build()
        }
        if (!billingClient.isReady) billingClient.startConnection(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (billingClient.isReady) billingClient.endConnection()
        // Only a resolved deferred is replaced; one still pending keeps its waiters, and the next
        // setup result releases them.
        if (connection.isCompleted) connection = CompletableDeferred()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val ready = billingResult.responseCode == BillingClient.BillingResponseCode.OK
        Log.d(TAG, "onBillingSetupFinished: ${billingResult.responseCode} ${billingResult.debugMessage}")
        // Completed before the queries start, so suspended getPurchases callers resume as soon as
        // setup is known. Example: BILLING_UNAVAILABLE gives ready false, an empty SKU map and no
        // purchase query.
        connection.complete(ready)
        if (ready) {
            querySkuDetails()
            queryPurchases(false)
        } else skusWithSkuDetails.postValue(emptyMap()) // no store: no plans to offer
    }

    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected")
        if (connection.isCompleted) connection = CompletableDeferred()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchasesList: MutableList<Purchase>?) {
        // A cancelled or failed flow, or a null list, posts nothing and leaves previous values in
        // place.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchasesList == null) {
            Log.d(TAG, "onPurchasesUpdated: ${billingResult.responseCode} ${billingResult.debugMessage}")
            return
        }
        // Pending purchases are stored below but are neither announced nor acknowledged until they
        // arrive as PURCHASED.
        purchasesList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach {
            newPurchaseEvent.postValue(it)
            acknowledge(it)
        }
        purchases.postValue(purchasesList)
        purchaseUpdateEvent.postValue(purchasesList)
    }

    /**
     * Loads the user's subscriptions; with [notifyUpdate] they are also handed on as an update, so that the
     * stored subscription status is reconciled with them.
     */
    fun queryPurchases(notifyUpdate: Boolean) {
        // Called before setup succeeds, this does nothing and queues no later retry.
        if (!::billingClient.isInitialized || !billingClient.isReady) return
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, list ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
            // acknowledge skips anything not PURCHASED, so pending entries pass through untouched.
            list.filter { !it.isAcknowledged }.forEach { acknowledge(it) }
            purchases.postValue(list)
            if (notifyUpdate) purchaseUpdateEvent.postValue(list)
        }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        if (!::billingClient.isInitialized || !billingClient.isReady) {
            Log.e(TAG, "launchBillingFlow: billing client not ready")
            // Returns a response code instead of throwing, so callers handle not-ready like any
            // failed launch.
            return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        }
        return billingClient.launchBillingFlow(activity, params).responseCode
    }

    suspend fun getPurchases(): List<Purchase> {
        // Suspends until setup answers; unlike queryPurchases, it neither acknowledges nor posts
        // to LiveData.
        if (!connection.await()) return emptyList()
        return suspendCancellableCoroutine { cont ->
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, list ->
                cont.resume(if (result.responseCode == BillingClient.BillingResponseCode.OK) list else emptyList())
            }
        }
    }

    suspend fun getPurchaseHistory(): List<PurchaseHistoryRecord> {
        if (!connection.await()) return emptyList()
        // A null history list becomes empty, as does any non-OK response.
        return suspendCancellableCoroutine { cont ->
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { result, list ->
                cont.resume(if (result.responseCode == BillingClient.BillingResponseCode.OK) list.orEmpty() else emptyList())
            }
        }
    }

    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(SKUS).build()
        billingClient.querySkuDetailsAsync(params) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                // Keyed by SKU id; a failed query posts nothing, so observers keep any earlier
                // map.
                skusWithSkuDetails.postValue(list.associateBy { it.sku })
            }
        }
    }

    private fun acknowledge(purchase: Purchase) {
        // Only PURCHASED, unacknowledged purchases are sent. The result is only logged, so a
        // failed acknowledgement is retried only when queryPurchases next lists the purchase.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) return
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { Log.d(TAG, "acknowledgePurchase: ${it.responseCode}") }
    }

    companion object {
        private const val TAG = "BillingLifecycle"
        private val SKUS = listOf(BillingViewModel.SKU_PREMIUM_VERSION, BillingViewModel.SKU_PREMIUM_YEARLY, BillingViewModel.SKU_REMOVE_ADS)

        @Volatile
        private var instance: BillingClientLifecycle? = null

        /**
         * Double-checked locking on the volatile field; the Application from the first call is
         * kept and later arguments are ignored.
         */
        fun getInstance(app: Application): BillingClientLifecycle =
            instance ?: synchronized(this) { instance ?: BillingClientLifecycle(app).also { instance = it } }
    }
}
