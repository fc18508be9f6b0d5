/*
 * Exposes the shared MobileNavigationDirections actions for details, main, settings and privacy
 * under this screen's name. The private constructor leaves only the companion functions usable.
 */
package com.evrodex.tvguideengine.ui.reminders

import androidx.navigation.NavDirections
import com.evrodex.tvguideengine.MobileNavigationDirections

class RemindersFragmentDirections private constructor() {
    companion object {

        fun actionGoToDetails(): NavDirections = MobileNavigationDirections.actionGoToDetails()

        fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()

        fun actionGoToSettings(): NavDirections = MobileNavigationDirections.actionGoToSettings()

        fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()
    }
}
