package com.evrodex.tvguideengine.data.netmodel

import com.evrodex.tvguideengine.data.Converters
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus

/**
 * A document of the remote "subscriptions" collection; accountStatus is coded as in the local
 * database (0 Active, 1 GracePeriod, 2 Cancelled, 3 Hold, 4 Expired, 5 FreeTrial).
 */
data class SubscriptionStatusNET(
    var purchaseToken: String = "",
    var orderId: String = "",
    var sku: String = "",
    var expiryTimeMillis: Long? = null,
    var accountStatus: Int = 4
)

/**
 * A code outside 0..5 counts as Expired.
 */
fun SubscriptionStatusNET.toSubscriptionStatus() = SubscriptionStatus(
    purchaseToken, orderId, sku, expiryTimeMillis,
    if (accountStatus in 0..5) Converters().toAccountStatus(accountStatus) else SubscriptionStatus.AccountStatus.Expired
)
