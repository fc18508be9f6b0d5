/*
 * Sends the user to the Play Store subscription settings through the billing view model, whichever
 * dialog button was pressed.
 */
package com.evrodex.tvguideengine

import android.content.DialogInterface

class SubscriptionInfoDialogListener(
    private val activity: MainActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.billingActionsViewModel.openPlayStoreSubscriptionSettings()
    }

}
