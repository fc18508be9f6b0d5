/*
 * Shows a long toast after a favorite is removed, with a success or failure message chosen from
 * the Boolean it receives.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.view.View
import android.widget.Toast

internal class FavoriteRemovedCallback(private val view: View) : (Boolean) -> Unit {
    override fun invoke(isSucceeded: Boolean) {
        Toast.makeText(
            view.context, if (isSucceeded) {
                "Deleted from favorites"
            } else {
                "Operation couldn't complete"
            }, Toast.LENGTH_LONG
        ).show()
    }
}
