/*
 * Holds one subscription's purchase data and its account state. AccountStatus is a sealed set of
 * singleton states, so a when over it can list every case.
 */
package com.evrodex.tvguideengine.data.billing

data class SubscriptionStatus(
    var purchaseToken: String,
    var orderId: String,
    var sku: String,
    var expiryTimeMillis: Long?,
    var accountStatus: AccountStatus
) {
    sealed class AccountStatus {
        object Active : AccountStatus()
        object FreeTrial : AccountStatus()
        object GracePeriod : AccountStatus()
        object Cancelled : AccountStatus()
        object Hold : AccountStatus()
        object Expired : AccountStatus()
    }
}
