/*
 * Converts between AccountType and product id strings, and compares accounts. Both mappings use
 * the same three ids, so a paid type round-trips. Free maps to null, and any unknown id maps to
 * Free.
 */
@file:JvmName("AccountTypeKt")

package com.evrodex.tvguideengine.billing

import android.util.Log
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus

fun accountTypeToSku(accountType: AccountType): String? = when (accountType) {
    AccountType.RemoveAds -> "remove_all_ads"
    is AccountType.Premium -> when (accountType.billingPeriod) {
        BillingPeriod.Monthly -> "premium_version"
        BillingPeriod.Yearly -> "premium_version_yearly"
    }
    AccountType.Free -> null
}

/**
 * The status is used only for Premium results.
 */
fun skuToAccountType(sku: String, status: SubscriptionStatus.AccountStatus = SubscriptionStatus.AccountStatus.Active): AccountType = when(sku) {
    "premium_version" -> AccountType.Premium(BillingPeriod.Monthly, status)
    "remove_all_ads" -> AccountType.RemoveAds
    "premium_version_yearly" -> AccountType.Premium(BillingPeriod.Yearly, status)
    else -> AccountType.Free
}

/**
 * Compares by class first. Two Premium values must also match in period and status, while the
 * object kinds match whenever their classes do. Example: monthly Active against yearly Active
 * gives false.
 */
fun areAccountsTheSame(a1: AccountType, a2: AccountType): Boolean =
    if (a1::class != a2::class) {
        Log.d("billingClient" , "areAccountsTheSame: false --> ${a1::class.java.simpleName} | ${a2::class.java.simpleName}")
        false
    } else if (a1 is AccountType.Premium && a2 is AccountType.Premium) {
        (a1.billingPeriod == a2.billingPeriod && a1.accountStatus == a2.accountStatus).also {
            Log.d("billingClient", "areAccountsTheSame: $it  --> ${a1::class.java.simpleName}: ${a1.accountStatus::class.java.simpleName} | ${a2.accountStatus::class.java.simpleName}")
        }
    } else {
        true.also { Log.d("billingClient" , "areAccountsTheSame: true --> ${a1::class.java.simpleName} | ${a2::class.java.simpleName}") }
    }
