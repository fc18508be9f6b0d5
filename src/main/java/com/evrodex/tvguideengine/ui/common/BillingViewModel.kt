/*
 * Tracks Google Play subscription state for three products and starts purchase and upgrade flows.
 * setupBilling must run first: it builds the BillingClient and connects. A successful connection
 * runs queryPurchase, which resets every state to NOT_FOUND and marks owned or pending products;
 * querySkuDetails then loads store details and turns still-unowned listed products into
 * NON_SUBSCRIBED. New purchases reach handlePurchase through the client listener. Purchases are
 * recorded, acknowledged and reported to onPremiumPurchasedListener. The maps _accountState,
 * purchases and skuDetails are changed in place, and the same _accountState instance is posted to
 * accountState each time.
 */
package com.evrodex.tvguideengine.ui.common

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrodex.tvguideengine.data.netmodel.PurchaseSupportInfo
import com.evrodex.tvguideengine.helper.Duration
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity
import java.text.SimpleDateFormat
import java.time.Period
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * States each product can hold; in this class AWAITING_RETRIEVAL is the starting value until a
     * query or connection failure replaces it.
     */
    enum class AccountState {
        AWAITING_RETRIEVAL, NOT_FOUND, NON_SUBSCRIBED, PENDING_PAYMENT, GRACE_PERIOD, TRIAL_PERIOD, ACCOUNT_HOLD, SUBSCRIBED
    }

    companion object {
        /**
         * A missing map entry (null) and every state other than SUBSCRIBED, TRIAL_PERIOD or
         * GRACE_PERIOD count as not entitled.
         */
        fun isSubscribed(accountState: AccountState?) =
                accountState == AccountState.SUBSCRIBED || accountState == AccountState.TRIAL_PERIOD || accountState == AccountState.GRACE_PERIOD

        const val SKU_PREMIUM_VERSION = "premium_version"
        const val SKU_PREMIUM_YEARLY = "premium_version_yearly"
        const val SKU_REMOVE_ADS = "remove_all_ads"
    }

    /**
     * Counts disconnects over the whole life of this view model; a successful setup does not reset
     * it, so the retry limit covers every disconnect.
     */
    private var connectionAttempts: Int = 0

    /**
     * Both lateinit fields are set only by setupBilling, so launchBillingFlow and queryPurchase
     * throw UninitializedPropertyAccessException if called before it.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var billingStateListener : BillingClientStateListener

    var onPremiumPurchasedListener: (() -> Unit)? = null
    /**
     * Assigning a listener after monthly premium details are loaded invokes it at once with the
     * current data, so a late subscriber still gets it; this check needs only premium_version,
     * while querySkuDetails waits for both premium SKUs.
     */
    var onSubscriptionDataReady: ((List<SubscriptionActivity.SubscriptionData>) -> Unit)? = null
        set(value) {
            field = value
            if (skuDetails[SKU_PREMIUM_VERSION] != null)
                // field?.let skips the immediate call when null is assigned.
                field?.let { onSubscriptionDataReady?.invoke(getSubscriptionData()) }
        }

    /**
     * Returns false, so it adds nothing to isSubscribedToPremium.
     */
    private val showAsPremiumDebug: Boolean
        get() = false

    /**
     * Keyed by the first SKU of each purchase; supplies the old purchase token for upgrades and
     * the data for getSupportInfo.
     */
    private var purchases = hashMapOf<String, Purchase>()

    /**
     * State of all available subscription to be observed
     * @see AccountState
     */
    private val _accountState = hashMapOf(
        SKU_REMOVE_ADS to AccountState.AWAITING_RETRIEVAL,
        SKU_PREMIUM_VERSION to AccountState.AWAITING_RETRIEVAL,
        SKU_PREMIUM_YEARLY to AccountState.AWAITING_RETRIEVAL
    )
    /**
     * Wraps the same map as _accountState, so observers always read the live map; posting the same
     * instance again is what signals a change.
     */
    val accountState: MutableLiveData<HashMap<String, AccountState>> =
        MutableLiveData(_accountState)

    /**
     * Store available skus available to purchase
     */
    private var skuDetails = hashMapOf<String, SkuDetails>()

    /**
     * Setup interfaces required to perform networking for in app purchases
     */
    fun setupBilling() {
        // Purchase updates are acted on only when the response is OK and the list is non-null;
        // each purchase gets its own coroutine in viewModelScope.
        billingClient = BillingClient.newBuilder(getApplication())
            .setListener { billingResult: BillingResult, list: MutableList<Purchase>? ->
                if (billingResult.responseCode == BillingResponseCode.OK && list != null)
                    for (purchase in list)
                        viewModelScope.launch { handlePurchase(purchase) }
            }
            .enablePendingPurchases()
            .build()

        billingStateListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any setup result other than OK queries nothing, leaving states at their previous
                // values.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    viewModelScope.launch {
                        queryPurchase()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                connectionAttempts++
                Log.d("billing", "disconnected, retrying to connect")
                // The first three disconnects reconnect; the fourth (connectionAttempts becomes 4)
                // gives up and marks all three products NOT_FOUND.
                if (connectionAttempts < 4) {
                    FirebaseCrashlytics.getInstance()
                        .log("Billing service disconnected attempt: $connectionAttempts")
                    // Reconnects with the same listener, so a later disconnect comes back here and
                    // increments the counter again.
                    billingClient.startConnection(billingStateListener)
                } else {
                    FirebaseCrashlytics.getInstance()
                        .log("Account state retrieval failure")
                    _accountState[SKU_PREMIUM_YEARLY] = AccountState.NOT_FOUND
                    _accountState[SKU_PREMIUM_VERSION] = AccountState.NOT_FOUND
                    _accountState[SKU_REMOVE_ADS] = AccountState.NOT_FOUND
                    accountState.postValue(_accountState)
                }
            }
        }

        billingClient.startConnection(billingStateListener)
    }

    /**
     * Acknowledge purchase of subscription if succeeded
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Only the first SKU of a purchase is used as its key.
            purchases[purchase.skus.first()] = purchase
            _accountState[purchase.skus.first()] = AccountState.SUBSCRIBED
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                withContext(Dispatchers.IO) {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                }
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            _accountState[purchase.skus.first()] = AccountState.PENDING_PAYMENT
        } else _accountState[purchase.skus.first()] = AccountState.NON_SUBSCRIBED
        accountState.postValue(this._accountState)

        // Fires after the new state is posted, and only for the two premium SKUs; remove_all_ads
        // purchases do not notify.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            when (purchase.skus.first()) {
                SKU_PREMIUM_VERSION, SKU_PREMIUM_YEARLY ->
                    onPremiumPurchasedListener?.invoke()
            }
        }
    }

    /**
     * Query the internal products to update subscription state
     */
    private suspend fun querySkuDetails() {
        val skuList = listOf(SKU_PREMIUM_VERSION, SKU_PREMIUM_YEARLY, SKU_REMOVE_ADS)
        val params = SkuDetailsParams.newBuilder()
        // All three products are requested as subscriptions in one query.
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        val skuDetailsResult =
            withContext(Dispatchers.IO) {
                billingClient.querySkuDetails(
                    params.build()
                )
            }
        // A null details list posts nothing and skips the ready callback.
        skuDetailsResult.skuDetailsList?.let {
            for (skuDetail in skuDetailsResult.skuDetailsList!!) {
                skuDetails[skuDetail.sku] = skuDetail

                // Account state already found
                if (_accountState[skuDetail.sku] != AccountState.NOT_FOUND)
                    continue

                // Update account state to mark availability to purchase
                _accountState[skuDetail.sku] = AccountState.NON_SUBSCRIBED
            }
            accountState.postValue(_accountState)

            // The ready callback needs details for both monthly and yearly premium.
            if (skuDetails[SKU_PREMIUM_VERSION] != null && skuDetails[SKU_PREMIUM_YEARLY] != null)
                onSubscriptionDataReady?.invoke(getSubscriptionData())
        }
    }

    /**
     * Returns without action until querySkuDetails has loaded details for productSku. When
     * oldSubSku names a stored purchase, that purchase's token is passed so the new SKU replaces
     * it. The switch happens immediately without proration.
     */
    fun launchBillingFlow(activity: Activity, productSku: String, oldSubSku: String? = null) {
        // Ensure the sku is included in our app.
        if (!skuDetails.containsKey(productSku)) return

        // Launch the billing flow with available sku details
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails[productSku]!!)

        // Replace the old subscription if necessary
        if (oldSubSku != null && purchases.containsKey(oldSubSku)) {
            flowParams.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams
                    .newBuilder()
                    .setOldSkuPurchaseToken(purchases[oldSubSku]!!.purchaseToken)
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION)
                    .build()
            )
        }
        billingClient.launchBillingFlow(activity, flowParams.build())
    }

    /**
     * Query the play store to update subscription states from BillingClient
     */
    suspend fun queryPurchase() {
        val purchasesResult =
            withContext(Dispatchers.IO) { billingClient.queryPurchases(BillingClient.SkuType.SUBS) }
        // A failed query returns before the reset, so earlier states stay as they were.
        if (purchasesResult.responseCode != BillingResponseCode.OK)
            return

        // Invalidate previous purchases from stored state
        _accountState.entries.forEach { subscription -> subscription.setValue(AccountState.NOT_FOUND) }
        purchasesResult.purchasesList?.let {
            for (purchase in purchasesResult.purchasesList!!) {
                // Purchases are stored whatever their state. States other than PURCHASED and
                // PENDING stay NOT_FOUND, and querySkuDetails may later turn them into
                // NON_SUBSCRIBED.
                purchases[purchase.skus.first()] = purchase
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
                    _accountState[purchase.skus.first()] = AccountState.SUBSCRIBED
                else if (purchase.purchaseState == Purchase.PurchaseState.PENDING)
                    _accountState[purchase.skus.first()] = AccountState.PENDING_PAYMENT
            }
        }

        // Query the products list to determine non subscribed and empty states.
        querySkuDetails()
    }

    fun getInferiorSkuIfActive(): String? {
        // Only SUBSCRIBED counts here, unlike isSubscribed, which also accepts trial and grace
        // states.
        return if (_accountState[SKU_REMOVE_ADS] == AccountState.SUBSCRIBED) SKU_REMOVE_ADS else null
    }

    /**
     * Retrieve the active subscription state if available
     */
    fun getActiveSubSku(): String? {
        // HashMap order is unspecified, so when more than one product is SUBSCRIBED, which key is
        // returned is not defined.
        return _accountState.entries.firstOrNull { it.value == AccountState.SUBSCRIBED }?.key
    }

    /**
     * Get the regional cost of premium subscription
     */
    fun getRegionalPricePremium(): String {
        val premiumVersion = skuDetails[SKU_PREMIUM_VERSION]
        // Before details load, the template renders the null price as the text null, giving
        // "null/month".
        return "${premiumVersion?.price}/month"
    }

    val isSubscribedToPremium: Boolean
        get() = isSubscribed(_accountState[SKU_PREMIUM_VERSION])
                || isSubscribed(_accountState[SKU_PREMIUM_YEARLY])
                || showAsPremiumDebug

    val isSubscribedToRemoveAds: Boolean
        get() = isSubscribed(_accountState[SKU_REMOVE_ADS])

    /**
     * Generate the required subscription data for the subscription activity member list
     * excludes the remove ads product
     */
    fun getSubscriptionData(): MutableList<SubscriptionActivity.SubscriptionData> {
        val data = mutableListOf<SubscriptionActivity.SubscriptionData>()
        // Entries follow HashMap iteration order, so the list order is not fixed. An empty
        // freeTrialPeriod is passed through as is. Otherwise it is parsed as an ISO-8601 period
        // and only its days field is shown: P7D gives "7 days", and P1W also gives "7 days"
        // because Period.parse converts weeks to days.
        skuDetails.forEach { element ->
            if (element.value.sku != SKU_REMOVE_ADS)
                data.add(
                    SubscriptionActivity.SubscriptionData(
                        element.value.title,
                        element.value.description,
                        if (element.value.freeTrialPeriod == "") element.value.freeTrialPeriod else "${
                            Period.parse(
                                element.value.freeTrialPeriod
                            ).days
                        } days",
                        element.value.price,
                        element.value.priceCurrencyCode,
                        Duration.format(element.value.subscriptionPeriod, true),
                        element.value.sku,
                    )
                )
        }
        return data
    }

    /**
     * Support details come only from the premium_version purchase. A missing purchase yields "N/A"
     * for its text fields and false for its flags, while the subscribed flag still reflects both
     * premium SKUs.
     */
    fun getSupportInfo(): PurchaseSupportInfo {
        // Retrieve main product with unilateral support info
        val purchase = this.purchases[SKU_PREMIUM_VERSION]
        return PurchaseSupportInfo(
            isSubscribedToPremium,
            purchase?.orderId ?: "N/A",
            purchase?.purchaseToken ?: "N/A",
            purchase?.isAcknowledged == true,
            purchase?.isAutoRenewing == true,
            purchaseTime(purchase)
        )
    }

    private fun purchaseTime(purchase: Purchase?): String {
        if (purchase == null) return "N/A"
        // Formats purchaseTime, milliseconds since the epoch, in the device's default time zone;
        // any exception while formatting falls back to "N/A".
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK)
        return try {
            val netDate = Date(purchase.purchaseTime)
            sdf.format(netDate)
        } catch (e: Exception) {
            "N/A"
        }
    }
}
