/*
 * Handles the result of adding a favorite. When the add was refused because a subscription is
 * needed, it opens the subscription screen and passes the current subscription data as JSON.
 * Otherwise it shows a success or failure toast.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity

internal class FavoriteResultCallback(
    private val view: View,
    private val adapter: ShowDetailsAdapter
) : (Boolean, Boolean) -> Unit {
    override fun invoke(isSucceeded: Boolean, isSubscriptionNeeded: Boolean) {
        // The subscription flag is checked first, so isSucceeded is ignored whenever a
        // subscription is needed.
        if (isSubscriptionNeeded) {
            SubscriptionActivity.startActivity(
                view.context as AppCompatActivity,
                Gson().toJson(adapter.subViewModel.subscriptionData.value),
                SubscriptionActivity.REJECTED_TYPE_FAVORITES_LIMIT
            )
        } else {
            Toast.makeText(
                view.context, if (isSucceeded) {
                    "Added to favorites"
                } else {
                    "Operation couldn't complete"
                }, Toast.LENGTH_LONG
            ).show()
        }
    }
}
