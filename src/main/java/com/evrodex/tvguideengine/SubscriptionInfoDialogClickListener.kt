/*
 * On any dialog button click, opens the Play Store subscription settings through the activity's
 * billing view model.
 */
package com.evrodex.tvguideengine

import android.content.DialogInterface

class SubscriptionInfoDialogClickListener(private val activity: MainActivity):DialogInterface.OnClickListener{

    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.billingActionsViewModel.openPlayStoreSubscriptionSettings()
    }
}
