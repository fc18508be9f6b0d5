/*
 * Runs SubscriptionStatusRepository.updateSubscriptions on two Play purchases while Firestore
 * holds a server record for each, then reads what the Room DAO stored. A record's status and
 * expiry replace the purchase's only when its remote state grants access. t1's record is taken
 * over, as GracePeriod with expiry 99. t2's is not, so t2 is stored as Active with no expiry.
 */
package com.evrodex.tvguideengine.data

import android.os.Looper
import androidx.room.Room
import com.android.billingclient.api.Purchase
import com.evrodex.tvguideengine.billing.BillingClientLifecycle
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus.AccountStatus
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionStatusRepositoryTest {
    /**
     * Builds a Purchase from raw JSON. The token doubles as the Firestore document id, and the
     * order id is derived from it ("t1" gives "o-t1") to match the server record.
     */
    private fun purchase(token: String) =
        Purchase("""{"orderId":"o-$token","purchaseToken":"$token","productId":"premium_version"}""", "signature")

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun onlyRemoteStatesThatGrantAccessChangeAPurchase() {
        val app = RuntimeEnvironment.getApplication()
        // An in-memory database, with main-thread queries allowed so the DAO can be read from the
        // test thread at the end.
        val dao = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build().subscriptionStatus()
        val firestore = FirebaseFirestore.getInstance()
        // Both records sit in the "subscriptions" collection, keyed by purchase token.
        firestore.runBatch { batch -> // what the store's server recorded for the two purchases
            batch.set(firestore.collection("subscriptions").document("t1"),
                mapOf("purchaseToken" to "t1", "orderId" to "o-t1", "sku" to "premium_version", "expiryTimeMillis" to 99, "accountStatus" to 1))
            batch.set(firestore.collection("subscriptions").document("t2"),
                mapOf("purchaseToken" to "t2", "orderId" to "o-t2", "sku" to "premium_version", "expiryTimeMillis" to 5, "accountStatus" to 4))
        }
        val repository = SubscriptionStatusRepository.getInstance(BillingClientLifecycle.getInstance(app), dao, firestore)

        // The update runs on IO, while the test thread idles the main looper every 5 ms. Firestore
        // delivers task listeners on the main thread by default, so without pumping the update
        // could not finish.
        val update = GlobalScope.async(Dispatchers.IO) { repository.updateSubscriptions(listOf(purchase("t1"), purchase("t2"))) }
        while (!update.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }

        // Sorted by token so that the DAO's row order does not matter.
        assertEquals(listOf(SubscriptionStatus("t1", "o-t1", "premium_version", 99, AccountStatus.GracePeriod),
            SubscriptionStatus("t2", "o-t2", "premium_version", null, AccountStatus.Active)),
            runBlocking { dao.getAll() }.sortedBy { it.purchaseToken })
    }
}
