package com.evrodex.tvguideengine.data.billing

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached subscription state, one row per purchase token (read back as SubscriptionStatus).
 */
@Entity
data class SubscriptionStatusRoom(
    @PrimaryKey val purchaseToken: String,
    val orderId: String,
    val sku: String,
    val expiryTimeMillis: Long?,
    val accountStatus: SubscriptionStatus.AccountStatus
)
