/*
 * Room access to cached subscription rows: reads as a list or as LiveData, plus a transactional
 * replace that clears the table and then reinserts.
 */
package com.evrodex.tvguideengine.data.billing

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class SubscriptionStatusDao {
    @Query("SELECT * FROM SubscriptionStatusRoom")
    abstract suspend fun getAll(): List<SubscriptionStatus>

    @Query("SELECT * FROM SubscriptionStatusRoom")
    abstract fun getAllAsync(): LiveData<List<SubscriptionStatus>>

    @Query("DELETE FROM SubscriptionStatusRoom")
    abstract suspend fun deleteAll()

    /**
     * Maps SubscriptionStatus onto the Room table; with duplicate purchaseTokens, the last one
     * wins.
     */
    @Insert(entity = SubscriptionStatusRoom::class, onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertAll(subscriptions: List<SubscriptionStatus>)

    /**
     * Replaces the whole cache with the given list.
     */
    @Transaction
    open suspend fun updateSubscriptions(subscriptions: List<SubscriptionStatus>) {
        // Both steps sit in one transaction, so LiveData observers never see the empty table
        // between them; an empty list leaves the cache empty.
        deleteAll()
        insertAll(subscriptions)
    }
}
