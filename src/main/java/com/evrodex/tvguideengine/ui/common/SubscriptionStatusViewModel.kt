package com.evrodex.tvguideengine.ui.common

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.evrodex.common.logD
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.billing.AccountType
import com.evrodex.tvguideengine.billing.BillingClientLifecycle
import com.evrodex.tvguideengine.billing.BillingPeriod
import com.evrodex.tvguideengine.billing.Resource
import com.evrodex.tvguideengine.billing.getSuperiorPurchase
import com.evrodex.tvguideengine.billing.areAccountsTheSame
import com.evrodex.tvguideengine.billing.skuToAccountType
import com.evrodex.tvguideengine.data.SubscriptionStatusRepository
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus
import com.evrodex.tvguideengine.data.billing.grantAccessToContent
import com.evrodex.tvguideengine.data.billing.superiorConsiderableSubscription
import com.evrodex.tvguideengine.data.netmodel.PurchaseSupportInfo
import com.evrodex.tvguideengine.helper.Duration
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity.SubscriptionData

import java.time.Period

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Exposes the user's account type, the available subscription offers and the purchase
 * support information, derived from the billing data.
 */

class SubscriptionStatusViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This throws ClassCastException if the application is not a MyApplication.
     */
    private val mApplication: MyApplication
        get() = getApplication<Application>() as MyApplication
    private val billingClientLifecycle: BillingClientLifecycle
        get() = mApplication.billingClientLifecycle

    val newPurchaseEvent = SingleLiveEvent<Unit>()
    val notifyAccountOnHold = SingleLiveEvent<SubscriptionStatus>()

    internal val subscriptionRepository: SubscriptionStatusRepository = mApplication.subscriptionRepository
    var activeSubscription: SubscriptionStatus? = null
    private val purchases = billingClientLifecycle.purchases
    private val skuWithDetails = billingClientLifecycle.skusWithSkuDetails
    private val subscriptionStatusList = subscriptionRepository.subscriptionsStatusList

    // Account status
    private val _accountStatus = MediatorLiveData<AccountType>()
    val accountStatus: LiveData<AccountType>
        get() = _accountStatus

    // Subscription data
    private val _subscriptionData = MutableLiveData<List<SubscriptionData>>()
    val subscriptionData: LiveData<List<SubscriptionData>>
        get() = _subscriptionData

    // Purchase support information
    private val _supportInfo = MutableLiveData<PurchaseSupportInfo>()
    val supportInfo: LiveData<PurchaseSupportInfo>
        get() = _supportInfo


    // A convenience val to check if the user is subscribed to the premium content
    val isSubscribedToPremium: Boolean
        get() {
            return when (val at = accountStatus.value) {
                is AccountType.Premium -> {
                    // For any account with access to content, return true
                    if (at.accountStatus.grantAccessToContent) true
                    else false
                }
                else -> false
            }
        }

    // A convenience val to check if the user is subscribed to remove ads
    val isSubscribedToRemoveAds: Boolean
        get() = accountStatus.value == AccountType.RemoveAds

    private val statusObserver = Observer<Resource<List<SubscriptionStatus>>> { resource ->
        // Forcefully post a premium account type
        if (forcePremium) {
            _accountStatus.postValue(AccountType.Premium(BillingPeriod.Yearly))
            logD("billingClient: forcing account status to premium")
            return@Observer
        }
        when (resource) {
            is Resource.Success -> {
                // An empty status list means no subscription, so the account is Free.
                if (resource.data.isNotEmpty()) {
                    // Pick the superior subscription among the available ones.
                    val superiorSub = resource.data.superiorConsiderableSubscription
                    // Fire a notification for a subscription that has account on hold
                    if (superiorSub != null) {
                        shouldNotifyForAccountHold(superiorSub)
                        // Keep track of the considered active subscription
                        activeSubscription = superiorSub
                        val accountTypePref =
                            skuToAccountType(superiorSub.sku, superiorSub.accountStatus)
                        // A missing current value counts as Free, and a value is posted only when
                        // the type actually changes, which avoids redundant emissions to
                        // observers.
                        if (!areAccountsTheSame(accountStatus.value ?: AccountType.Free, accountTypePref)) _accountStatus.postValue(
                            accountTypePref
                        )
                    } else _accountStatus.postValue(AccountType.Free)
                } else _accountStatus.postValue(AccountType.Free)
            }
            is Resource.Loading -> {
                // Without usable loading data the status is reset to null. isSubscribedToPremium
                // and isSubscribedToRemoveAds then both read false.
                if (!resource.data.isNullOrEmpty()) {
                    // Pick the superior subscription among the available ones.
                    val superiorSub = resource.data.superiorConsiderableSubscription
                    if (superiorSub != null) {
                        // Loading will finish soon, obtain the potential account type
                        _accountStatus.postValue(
                            skuToAccountType(
                                superiorSub.sku,
                                superiorSub.accountStatus
                            )
                        )
                    } else _accountStatus.postValue(null)
                } else _accountStatus.postValue(null)
            }
            is Resource.Error -> {}
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so statusObserver and the
     * list sources must be declared above this block or they would still be null here. Every
     * source hangs off _accountStatus, so support info, offers and events only flow while
     * accountStatus has an active observer.
     */
    init {
        // Derive the account type from the subscription status list
        _accountStatus.addSource(subscriptionStatusList, statusObserver)
        // Update the support info whenever the purchases change
        _accountStatus.addSource(purchases) { result ->
            if (result != null) _supportInfo.postValue(getSupportInfo(purchases.value ?: listOf()))
        }
        _accountStatus.addSource(skuWithDetails) { it ->
            logD("skuWithDetails observer triggered from mediator")
            if (it != null) {
                /* If skuDetails is not null, convert the skuDetails to data classes
                 * that can be displayed. */
                _subscriptionData.postValue(getSubscriptionData(it))
            }
        }
        // Only the two premium SKUs raise newPurchaseEvent, so a purchase of any other SKU stays
        // silent here.
        _accountStatus.addSource(billingClientLifecycle.newPurchaseEvent) { event ->
            if (event != null && (event.skus.contains("premium_version") || event.skus.contains("premium_version_yearly")))
                newPurchaseEvent.postValue(Unit)
        }
        _accountStatus.addSource(billingClientLifecycle.purchaseUpdateEvent) { event ->
            event?.let {
                // The update is cancelled if the ViewModel is cleared before it completes.
                viewModelScope.launch {
                    subscriptionRepository.updateSubscriptions(it)
                }
            }
        }
    }

    /**
     * Converts a map of [SkuDetails] to a list of [SubscriptionData] to be displayed.
     */
    private fun getSubscriptionData(skusWithSkuDetails: Map<String, SkuDetails>): List<SubscriptionData> {
        val subData = mutableListOf<SubscriptionData>()
        for (entry in skusWithSkuDetails) {
            // Exclude the remove ads data
            if (entry.key == "remove_all_ads") continue

            val skuTitle = entry.value.title
            val desc = entry.value.description
            // An empty trial period stays empty. Otherwise the ISO-8601 period is shown in days,
            // e.g. "P7D" becomes "7 days" and "P1W" also becomes "7 days".
            val trialPeriod =
                if (entry.value.freeTrialPeriod == "") entry.value.freeTrialPeriod else "${Period.parse(
                    entry.value.freeTrialPeriod
                ).days} days"
            val price = entry.value.price
            val priceCurrencyCode = entry.value.priceCurrencyCode
            val billingPeriod =
                Duration.format(entry.value.subscriptionPeriod, true)
            val sku = entry.value.sku
            subData.add(
                SubscriptionData(
                    skuTitle, desc, trialPeriod, price, priceCurrencyCode, billingPeriod, sku
                )
            )
        }
        return subData
    }

    /**
     * Collects the purchase support information of the user for the UI
     */
    private fun getSupportInfo(purchases: List<Purchase>): PurchaseSupportInfo {
        val superiorPurchase = purchases.getSuperiorPurchase()
        // This reflects the account status at the moment purchases change, which may not yet
        // include the status derived from those purchases.
        val isSubscribed = isSubscribedToPremium
        val orderId = superiorPurchase?.orderId ?: "N/A"
        val purchaseToken = superiorPurchase?.purchaseToken ?: "N/A"
        val isAck = superiorPurchase?.isAcknowledged ?: false
        val isRenewing = superiorPurchase?.isAutoRenewing ?: false
        val purchaseTime = purchaseTime(superiorPurchase)
        return PurchaseSupportInfo(
            isSubscribed, orderId, purchaseToken, isAck, isRenewing, purchaseTime
        )
    }

    private fun purchaseTime(purchase: Purchase?): String {
        purchase ?: return "N/A"
        // The formatter is created per call and is never shared across threads. Locale.UK keeps
        // the digits fixed, and the default time zone applies. purchaseTime is in milliseconds
        // since the epoch.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK)
        return try {
            format.format(Date(purchase.purchaseTime))
        } catch (ex: Exception) {
            "N/A"
        }
    }

    /**
     * Re-adding the same source with the same observer would be a no-op, so it is removed first.
     * Once re-added, the list's current value is delivered again while the mediator is active.
     */
    fun refreshAccountType() {
        // Re-attach the source so the observer evaluates the account type again
        _accountStatus.removeSource(subscriptionStatusList)
        _accountStatus.addSource(subscriptionStatusList, statusObserver)
    }

    private fun shouldNotifyForAccountHold(superiorConsiderableSub: SubscriptionStatus) {
        if (superiorConsiderableSub.accountStatus == SubscriptionStatus.AccountStatus.Hold) {
            // SKU has account on hold. Check if notification dialog has been shown before.
            val dialogShown =
                MyPreferenceManager.dialogShownForOrderId(
                    mApplication,
                    superiorConsiderableSub.orderId
                )
            // The hold dialog is requested only for an order id the preferences do not report as
            // already shown.
            if (!dialogShown) notifyAccountOnHold.postValue(superiorConsiderableSub)
        }
    }

    private val forcePremium: Boolean
        get() = false
}
