/*
 * Models three account kinds. Only Premium carries data: a billing period and a subscription
 * status that defaults to Active.
 */
package com.evrodex.tvguideengine.billing

import com.evrodex.tvguideengine.data.billing.SubscriptionStatus

sealed class AccountType {
    object Free: AccountType()
    class Premium(val billingPeriod: BillingPeriod, val accountStatus: SubscriptionStatus.AccountStatus = SubscriptionStatus.AccountStatus.Active): AccountType()
    object RemoveAds: AccountType()
}
