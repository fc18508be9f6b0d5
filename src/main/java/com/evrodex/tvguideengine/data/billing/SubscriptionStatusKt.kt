/*
 * Maps Play Billing purchases to SubscriptionStatus, derives access rules from the account state,
 * and picks the preferred subscription from a list. JvmName fixes the Java class name for these
 * top-level members.
 */
@file:JvmName("SubscriptionStatusKt")

package com.evrodex.tvguideengine.data.billing

import com.android.billingclient.api.Purchase

/**
 * sku takes the first entry of skus, which throws if the purchase has none. The expiry is left
 * unknown and the state is always Active.
 */
fun Purchase.toSubscriptionStatus(): SubscriptionStatus {
    return SubscriptionStatus(
        purchaseToken = this.purchaseToken, orderId = this.orderId, sku = this.skus.first(),
        expiryTimeMillis = null,
        accountStatus = SubscriptionStatus.AccountStatus.Active,
    )
}
val SubscriptionStatus.grantAccessToContent: Boolean
    get() = this.accountStatus.grantAccessToContent

val SubscriptionStatus.AccountStatus.grantAccessToContent: Boolean
    get() = when (this) {
        SubscriptionStatus.AccountStatus.Active -> true
        SubscriptionStatus.AccountStatus.FreeTrial -> true
        SubscriptionStatus.AccountStatus.GracePeriod -> true
        SubscriptionStatus.AccountStatus.Cancelled -> true
        else -> false
    }

/**
 * Hold counts toward the account type even though it grants no access.
 */
val SubscriptionStatus.includeInAccountType: Boolean
    get() =
        this.grantAccessToContent || this.accountStatus == SubscriptionStatus.AccountStatus.Hold

// A yearly subscription wins at once; otherwise "premium_version" is preferred over "remove_all_ads".
val List<SubscriptionStatus>.superiorConsiderableSubscription: SubscriptionStatus?
    get() {
        // For [remove_all_ads, premium_version], remove_all_ads is kept first and then replaced.
        // In the reverse order, remove_all_ads is skipped because potential is already set. An
        // empty list gives null.
        var potential: SubscriptionStatus? = null
        for(sub in this){
            if(sub.includeInAccountType){
                if(sub.sku == "premium_version_yearly") return sub
                if(sub.sku == "premium_version" || (sub.sku == "remove_all_ads" && potential == null)){
                    potential = sub
                }
            }
        }
        return potential
    }
