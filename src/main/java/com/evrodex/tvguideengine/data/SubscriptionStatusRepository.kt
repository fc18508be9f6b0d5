/*
 * Keeps a local cache of subscription states in step with Play Billing purchases and a Firestore
 * collection of subscription records. The liveData pipeline first emits cached rows as Loading. It
 * then reads active purchases, or purchase history when there are none, looks their tokens up
 * remotely, reconciles them and writes the cache. Finally it streams the DAO's live rows as
 * Success. updateSubscriptions runs the same purchase-to-remote-to-cache path for purchases a
 * caller passes in, and a failed remote query counts as having no remote data.
 */
package com.evrodex.tvguideengine.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import com.android.billingclient.api.Purchase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.evrodex.common.logD
import com.evrodex.tvguideengine.billing.BillingClientLifecycle
import com.evrodex.tvguideengine.billing.Resource
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus
import com.evrodex.tvguideengine.data.billing.SubscriptionStatusDao
import com.evrodex.tvguideengine.data.billing.grantAccessToContent
import com.evrodex.tvguideengine.data.billing.toSubscriptionStatus
import com.evrodex.tvguideengine.data.netmodel.SubscriptionStatusNET
import com.evrodex.tvguideengine.data.netmodel.toSubscriptionStatus
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Instances come only from getInstance, so every caller shares the dependencies passed on the
 * first call.
 */
class SubscriptionStatusRepository private constructor(
    private val billingClientLifecycle: BillingClientLifecycle,
    private val subscriptionStatusDao: SubscriptionStatusDao,
    private val firestoreDB: FirebaseFirestore
) {

    /**
     * Observers get cached rows first, even stale ones, so they can render before the billing and
     * network calls finish.
     */
    val subscriptionsStatusList: LiveData<Resource<List<SubscriptionStatus>>> = liveData {
        val cachedSubs = subscriptionStatusDao.getAll()
        logD("billingClient: cachedSubs: ${cachedSubs.size}     ${cachedSubs.map { "${it.sku}: ${it.accountStatus::class.java.simpleName}" }}")
        emit(Resource.Loading(cachedSubs))

        val purchases = billingClientLifecycle.getPurchases()

        if (purchases.isNotEmpty()) {
            // purchases list is not empty

            // check for differences : cached -> updatedSubs
            // the subscription state of the purchases is updated with the remote dataset before it is cached
            val updatedSubs = purchases.map { it.toSubscriptionStatus() }
            logD("billingClient: subscriptions from purchases: ${updatedSubs.size}  |  skus: ${updatedSubs.map { it.sku }}")

            // check updated subs vs remote and apply any differences
            val remoteSubs = fetchRemoteSubscriptionData(updatedSubs.map { it.purchaseToken })

            logD("billingClient: remoteSubs: ${remoteSubs.size}  |  skus: ${remoteSubs.map { it.sku }}")

            // An empty remote list means either no stored records or a failed query, and in both
            // cases the tokens are recorded as missing. Otherwise matching entries in updatedSubs
            // are overwritten in place before the cache comparison below.
            if (remoteSubs.isNotEmpty())
                updateLocalSubsBasedOnRemote(remoteSubs, updatedSubs)
            else addMissingSubscriptionsToRemoteDB(updatedSubs.map { it.purchaseToken })

            // check updatedSubs vs cache and update
            if (areSubscriptionsListsTheSame(cachedSubs, updatedSubs))
                logD("billingClient: No changes detected between remote and cache")
            else {
                subscriptionStatusDao.updateSubscriptions(updatedSubs)
                logD("billingClient: purchases --> updating cached data with remote details")
            }

        } else {
            // no purchases present:
            // 1. we check the purchase records
            // 2. if there are none purchase-record we clear cache

            val historyRecords = billingClientLifecycle.getPurchaseHistory()
            logD("billingClient: subscriptions from historyRecords: ${historyRecords.size}  |  skus: ${historyRecords.map { it.skus }}")

            // With neither purchases nor history there is nothing to reconcile, so the cache is
            // emptied.
            if (historyRecords.isEmpty()) {
                logD("billingClient: clearing cached data: no purchases and no purchase records")
                subscriptionStatusDao.deleteAll()
            } else {
                // check purchases records vs remote

                // create resolver list
                val updatedList = historyRecords.map { it.purchaseToken }


                // fetchData against list, apply any changes and update cache
                val remoteSubs = fetchRemoteSubscriptionData(updatedList)

                // drop remote entries that still grant access to content
                validateHistoryRemoteSubs(remoteSubs)


                logD("billingClient: remoteSubs: ${remoteSubs.size}  |  skus: ${remoteSubs.map { it.sku }}")

                // Branch order matters: if the filtered remote list and the cache are both empty,
                // the comparison finds two equal empty lists and writes nothing. Otherwise the
                // cache becomes the remaining remote entries, which here are only those not
                // granting access.
                when {

                    remoteSubs.isEmpty() && cachedSubs.isNotEmpty() -> {
                        logD("billingClient: clearing cached data: no purchases and no remote purchases")
                        subscriptionStatusDao.deleteAll()
                    }
                    !areSubscriptionsListsTheSame(cachedSubs, remoteSubs) -> {
                        logD("billingClient: remotePurchases --> updating cached data")
                        subscriptionStatusDao.updateSubscriptions(remoteSubs)
                    }
                }
            }
        }

        // From here the LiveData mirrors the DAO's rows, so later cache writes, for example from
        // updateSubscriptions, reach observers without rerunning this block.
        emitSource(subscriptionStatusDao.getAllAsync().map { Resource.Success(it) })
    }

    private fun addMissingSubscriptionsToRemoteDB(subsTokens: List<String>) {
        val db = FirebaseFirestore.getInstance()

        // Each document is keyed by its token, so writing the same token again overwrites it
        // instead of adding a duplicate. The batch Task is not awaited.
        db.runBatch { batch ->
            subsTokens.forEach { purchaseToken ->
                val newDoc = db
                    .collection(
                        REMOTE_MISSING_SUBSCRIPTIONS_COLLECTION
                    )
                    .document(purchaseToken)
                batch.set(newDoc, mapOf("purchaseToken" to purchaseToken))
            }
        }
    }

    /**
     * Filters the caller's list in place: flags at indices 1 and 3 remove index 3, then index 1.
     */
    private fun validateHistoryRemoteSubs(remoteSubs: MutableList<SubscriptionStatus>) {
        // remove from the highest index down so the remaining indices stay valid
        remoteSubs.withIndex().filter { (_, subscription) ->
            subscription.grantAccessToContent
        }.map { it.index }.reversed().forEach { removeIndex ->
            remoteSubs.removeAt(removeIndex)
        }
    }

    // updates (replaces) the cached subscriptions list from the given purchases
    suspend fun updateSubscriptions(updatedList: List<Purchase>) {
        // An empty purchase list returns early and leaves the cache as it is instead of clearing
        // it.
        withContext(Dispatchers.IO) {

            logD("billingClient: updating subscriptions list")
            if (updatedList.isEmpty()) {
                logD("billingClient: updated purchase list is empty")
                return@withContext
            }

            val updatedSubs = updatedList.map { it.toSubscriptionStatus() }
            logD("billingClient: updated purchases list: ${updatedSubs.size}  |  skus: ${updatedSubs.map { it.sku }}")

            val remoteSubs = fetchRemoteSubscriptionData(updatedSubs.map { it.purchaseToken })
            logD("billingClient: remoteSubs: ${remoteSubs.size}  |  skus: ${remoteSubs.map { it.sku }}")

            updateLocalSubsBasedOnRemote(remoteSubs, updatedSubs)

            // Written without comparing to the cache first, unlike the liveData path.
            subscriptionStatusDao.updateSubscriptions(updatedSubs)
            logD("billingClient: purchases --> updating cached data with remote details")
        }
    }

    private fun areSubscriptionsListsTheSame(
        oldList: List<SubscriptionStatus>,
        newList: List<SubscriptionStatus>
    ): Boolean {
        // Sorting by token makes order irrelevant: [B, A] equals [A, B] when the elements are
        // equal, and any differing field makes the lists differ.
        val areTheSame =
            (oldList.sortedBy { it.purchaseToken } == newList.sortedBy { it.purchaseToken })
        logD("billingClient: areSubscriptionListsTheSame: $areTheSame   ${oldList.map { it.accountStatus::class.java.simpleName }} | ${newList.map { it.accountStatus::class.java.simpleName }}")
        return areTheSame
    }

    /**
     * Resumes with the remote documents whose purchaseToken is in the list, converted through
     * SubscriptionStatusNET. A failure resumes with an empty list, which callers cannot tell apart
     * from no matches. The result is mutable so validateHistoryRemoteSubs can filter it in place.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    internal suspend fun fetchRemoteSubscriptionData(purchaseTokens: List<String>) =
        suspendCancellableCoroutine<MutableList<SubscriptionStatus>> { c ->
            firestoreDB.collection(
                REMOTE_SUBSCRIPTION_COLLECTION
            ).whereIn(
                "purchaseToken",
                purchaseTokens
            )
                .get()
                .addOnSuccessListener { querySnapshot ->
                    c.resume(querySnapshot.map { documentSnapshot: QueryDocumentSnapshot ->
                        documentSnapshot.toObject(
                            SubscriptionStatusNET::class.java
                        )!!.toSubscriptionStatus()
                    }.toMutableList())
                }
                .addOnFailureListener {
                    c.resume(mutableListOf())
                }
        }

    // applies the remote state to the matching local subscriptions in place; returns whether anything changed
    internal fun updateLocalSubsBasedOnRemote(
        remoteSubs: List<SubscriptionStatus>,
        local: List<SubscriptionStatus>
    ): Boolean {
        var remoteHasChanges = false

        // Every local entry is checked against every remote entry, and a match needs both sku and
        // purchaseToken to be equal.
        local.forEach { localSubscription: SubscriptionStatus ->
            remoteSubs.forEach { remoteSubscription: SubscriptionStatus ->
                if (localSubscription.sku == remoteSubscription.sku && localSubscription.purchaseToken == remoteSubscription.purchaseToken) {
                    if (localSubscription.accountStatus != remoteSubscription.accountStatus ||
                        localSubscription.expiryTimeMillis != remoteSubscription.expiryTimeMillis ||
                        localSubscription.orderId != remoteSubscription.orderId
                    ) {
                        // A remote record without access never overwrites the local one. For
                        // example, local expiry 100 and granting remote expiry 200 set the local
                        // expiry to 200 and return true.
                        if (remoteSubscription.grantAccessToContent) {
                            localSubscription.accountStatus = remoteSubscription.accountStatus
                            localSubscription.expiryTimeMillis = remoteSubscription.expiryTimeMillis
                            localSubscription.orderId = remoteSubscription.orderId
                            remoteHasChanges = true
                        }
                    }
                }
            }
        }

        return remoteHasChanges
    }


    companion object {
        /**
         * Each read returns the same literal collection path.
         */
        val REMOTE_SUBSCRIPTION_COLLECTION: String get() = "subscriptions"
        val REMOTE_MISSING_SUBSCRIPTIONS_COLLECTION: String get() = "missing-subscriptions"

        // For Singleton instantiation
        @Volatile
        private var instance: SubscriptionStatusRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance is set, and
         * the second check stops two threads that both saw null from each building an instance.
         */
        fun getInstance(
            billingClientLifecycle: BillingClientLifecycle,
            subscriptionStatusDao: SubscriptionStatusDao,
            firestoreDB: FirebaseFirestore
        ) =
            instance ?: synchronized(this) {
                instance ?: SubscriptionStatusRepository(
                    billingClientLifecycle,
                    subscriptionStatusDao,
                    firestoreDB
                )
                    .also { instance = it }
            }

    }
}
