/*
 * Offers this screen four argument-free navigation actions, each delegating to
 * MobileNavigationDirections. The private constructor leaves only the companion functions usable.
 */
package com.evrodex.tvguideengine.ui.showoccurrences

import androidx.navigation.NavDirections
import com.evrodex.tvguideengine.MobileNavigationDirections

class ShowOccurrencesFragmentDirections private constructor() {
    companion object {
        fun actionGoToDetails(): NavDirections = MobileNavigationDirections.actionGoToDetails()
        fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()
        fun actionGoToSettings(): NavDirections = MobileNavigationDirections.actionGoToSettings()
        fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()
    }
}
