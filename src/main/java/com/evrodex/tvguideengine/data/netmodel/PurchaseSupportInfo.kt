package com.evrodex.tvguideengine.data.netmodel

import java.io.Serializable

data class PurchaseSupportInfo(
    val isSubscribed: Boolean,
    val orderId: String,
    val purchaseToken: String,
    val isAcknowledged: Boolean,
    val isAutoRenewing: Boolean,
    val purchaseTime: String
) : Serializable

/**
 * Body of a priority-support mail (JSON keys are the property names).
 */
data class SupportMailPostModel(
    val applicationId: String,
    val appName: String,
    val appVersion: String,
    val deviceSystem: String,
    val deviceType: String,
    val deviceLanguage: String,
    val userEmail: String,
    val purchaseSubject: String,
    val purchaseMessage: String,
    val info: PurchaseSupportInfo
)

/**
 * Answer to a support mail: result "success" or "failure", error e.g. "bad_email".
 */
data class SupportMailResponse(val result: String?, val error: String?)
