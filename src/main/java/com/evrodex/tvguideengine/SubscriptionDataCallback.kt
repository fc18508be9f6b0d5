/*
 * On the first non-null subscription list, serializes it with Gson and opens SubscriptionActivity
 * with the JSON.
 */
package com.evrodex.tvguideengine

import com.google.gson.Gson
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity

class SubscriptionDataCallback(private val activity: MainActivity): (List<SubscriptionActivity.SubscriptionData>?) -> Unit {

    override fun invoke(subscriptionData: List<SubscriptionActivity.SubscriptionData>?) {
        // A null list is ignored, so observation continues.
        if (subscriptionData != null) {
            val json = Gson().toJson(subscriptionData)
            SubscriptionActivity.startActivity(activity, json, null)
            // This drops every observer this activity owns on subscriptionData, which stops
            // further launches.
            activity.subscriptionStateViewModel.subscriptionData.removeObservers(activity)
        }
    }

}
