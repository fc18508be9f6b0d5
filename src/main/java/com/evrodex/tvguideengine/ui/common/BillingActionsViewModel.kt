/*
 * Turns the UI's purchase requests into one-shot events. It reads the app-wide purchase list and
 * SKU details held by the application's billing lifecycle object, builds BillingFlowParams, and
 * posts them on buyEvent for an observer to launch. A premium or remove-ads request is refused
 * with a toast when either premium SKU is already owned. A premium purchase replaces an owned
 * remove_all_ads purchase. Requests to manage subscriptions post a store URL on a second event,
 * picked from the repository's subscription status.
 */
package com.evrodex.tvguideengine.ui.common

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.evrodex.common.logWTF
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.billing.BillingPeriod
import com.evrodex.tvguideengine.billing.Resource
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus
import com.evrodex.tvguideengine.data.billing.superiorConsiderableSubscription

class BillingActionsViewModel(application: Application) : AndroidViewModel(application) {
    private val mApplication: MyApplication
        get() = getApplication()

    /**
     * These LiveData objects are shared with the application and read through .value at call time,
     * so they can hold null before billing has loaded; a null list counts as owning nothing.
     */
    private val purchases: MutableLiveData<List<Purchase>> = mApplication.billingClientLifecycle.purchases
    private val subscriptions: LiveData<Resource<List<SubscriptionStatus>>> = mApplication.subscriptionRepository.subscriptionsStatusList
    private val skusWithSkuDetails: MutableLiveData<Map<String, SkuDetails>> = mApplication.billingClientLifecycle.skusWithSkuDetails

    val buyEvent = SingleLiveEvent<BillingFlowParams>()
    val openPlayStoreSubscriptionsEvent = SingleLiveEvent<String>()

    fun subscribeToPremium(billingPeriod: BillingPeriod) {

        val sku = when (billingPeriod) {
            BillingPeriod.Monthly -> "premium_version"
            BillingPeriod.Yearly -> "premium_version_yearly"
        }

        // Flattens the SKUs of every purchase: purchases [[remove_all_ads], [premium_version]]
        // give [remove_all_ads, premium_version]. A null purchase list makes both checks below
        // false, so the purchase goes ahead.
        val purchasedSkus = purchases.value?.map { it.skus }?.flatten()
        // Owning either premium period blocks both, so a monthly subscriber cannot move to yearly
        // through this method.
        if(purchasedSkus?.contains("premium_version") == true ||
            purchasedSkus?.contains("premium_version_yearly") == true) {
            Toast.makeText(mApplication, "You are already subscribed to this pack", Toast.LENGTH_SHORT).show()
            logWTF("subscribeToPremium: trying to subscribe to an active subscription")
        } else {
            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
            // Details are missing until they have been fetched; in that case the request is only
            // logged and no event is posted.
            val skuDetails = skusWithSkuDetails.value?.get(sku)
            if (skuDetails != null) {
                billingFlowParamsBuilder.setSkuDetails(skuDetails)

                // Only a premium target gets an old purchase. Passing its token with
                // IMMEDIATE_WITHOUT_PRORATION replaces the remove-ads purchase at once without
                // prorating the price.
                val oldPurchase = getUpgradablePurchase(sku)
                if(oldPurchase != null) {
                    billingFlowParamsBuilder.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(oldPurchase.purchaseToken)
                            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION)
                            .build()
                    )
                }

                // postValue hands the value to setValue on the main thread, and SingleLiveEvent's
                // setValue raises its pending flag, so the observer receives these params once.
                buyEvent.postValue(billingFlowParamsBuilder.build())
            } else {
                logWTF("subscribeToPremium: missing sku detail(s)")
            }
        }


    }

    /**
     * Unlike subscribeToPremium, this checks for SKU details before ownership, so missing details
     * are logged even for a premium owner.
     */
    fun subscribeToRemoveAds() {
        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
        val skuDetails = skusWithSkuDetails.value?.get("remove_all_ads")
        if (skuDetails != null) {
            billingFlowParamsBuilder.setSkuDetails(skuDetails)

            val purchasedSkus = purchases.value?.map { it.skus }?.flatten()
            if(purchasedSkus?.contains("premium_version_yearly") == true ||
                purchasedSkus?.contains("premium_version") == true) {
                Toast.makeText(mApplication, "You are already subscribed to a superior pack", Toast.LENGTH_SHORT).show()
                logWTF("subscribeToRemoveAds: trying to subscribe to a lower pack")
            } else {
                buyEvent.postValue(billingFlowParamsBuilder.build())
            }
        } else {
            logWTF("subscribeToRemoveAds: missing sku detail(s)")
        }
    }

    /**
     * Returns the first purchase containing remove_all_ads, but only when the target is one of the
     * two premium SKUs; any other target, or a null purchase list, gives null.
     */
    private fun getUpgradablePurchase(skuToUpgradeTo: String): Purchase? {
        return if(
            skuToUpgradeTo == "premium_version" ||
            skuToUpgradeTo == "premium_version_yearly"
        ) {
            purchases.value?.firstOrNull { it.skus.contains("remove_all_ads") }
        } else {
            null
        }
    }

    /**
     * Success with a subscription links to that SKU's page. Success without one, or Loading, links
     * to the general subscriptions page. Error and null post nothing.
     */
    fun openPlayStoreSubscriptionSettings() {
        when (val subscriptionsRes = subscriptions.value) {
            is Resource.Success -> {
                val currentSubscription = subscriptionsRes.data.superiorConsiderableSubscription
                if (currentSubscription != null) {
                    openPlayStoreSubscriptionsEvent.postValue(getSubscriptionDeepLink(currentSubscription.sku))
                } else {
                    openPlayStoreSubscriptionsEvent.postValue(getSubscriptionsDeepLink())
                }
            }
            is Resource.Loading -> {
                openPlayStoreSubscriptionsEvent.postValue(getSubscriptionsDeepLink())
            }
            is Resource.Error -> {
            }
            null -> {}
        }
    }

    /**
     * The SKU and package name are inserted as they are, with no URL encoding.
     */
    private fun getSubscriptionDeepLink(sku: String): String {
        return "https://play.google.com/store/account/subscriptions?sku=$sku&package=${mApplication.packageName}"
    }

    /**
     * Create the deep link url for a user's subscriptions in the Google Play Store.
     *
     * @return the URL that the app should send the user to if they want to manage their
     *          subscriptions.
     */
    private fun getSubscriptionsDeepLink(): String {
        return "https://play.google.com/store/account/subscriptions" +
                "?package=${mApplication.packageName}"
    }

    companion object {
        const val PLAY_BILLING_REQUEST_CODE = 953
    }
}
