package com.evrodex.tvguideengine.billing

import com.evrodex.tvguideengine.data.billing.SubscriptionStatus
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus.AccountStatus
import com.evrodex.tvguideengine.data.billing.grantAccessToContent
import com.evrodex.tvguideengine.data.billing.superiorConsiderableSubscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The account type as SubscriptionStatusViewModel derives it from the stored subscription statuses. */
class AccountTypeRulesTest {
    private fun sub(sku: String, status: AccountStatus) = SubscriptionStatus("t-$sku", "o-$sku", sku, null, status)

    private fun typeOf(vararg subs: SubscriptionStatus): AccountType =
        subs.toList().superiorConsiderableSubscription?.let { skuToAccountType(it.sku, it.accountStatus) } ?: AccountType.Free

    @Test
    fun theSuperiorSubscriptionThatCountsGivesTheAccountType() {
        val yearly = typeOf(sub("remove_all_ads", AccountStatus.Active), sub("premium_version_yearly", AccountStatus.GracePeriod),
            sub("premium_version", AccountStatus.Active)) as AccountType.Premium
        assertEquals(BillingPeriod.Yearly to AccountStatus.GracePeriod, yearly.billingPeriod to yearly.accountStatus)
        assertEquals(BillingPeriod.Monthly,
            (typeOf(sub("premium_version", AccountStatus.Cancelled), sub("remove_all_ads", AccountStatus.Active)) as AccountType.Premium).billingPeriod)
        assertEquals(AccountType.RemoveAds, typeOf(sub("remove_all_ads", AccountStatus.FreeTrial)))
        // on hold: still a premium account, but without premium content (ads, lists and support stay locked)
        assertFalse((typeOf(sub("premium_version", AccountStatus.Hold)) as AccountType.Premium).accountStatus.grantAccessToContent)
        assertTrue(AccountStatus.Cancelled.grantAccessToContent)
        // an expired subscription, an unknown product or none at all leave the account free
        assertEquals(AccountType.Free, typeOf(sub("premium_version_yearly", AccountStatus.Expired)))
        assertEquals(AccountType.Free, typeOf(sub("lifetime", AccountStatus.Active)))
        assertEquals(AccountType.Free, typeOf())
    }
}
