/*
 * Gathers the navigation actions that can be taken from the live screen as NavDirections
 * factories. The first builds an argument-free direction from a local action id, and the others
 * return the shared graph's global actions from MobileNavigationDirections.
 */
package com.evrodex.tvguideengine.ui.livenow

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.evrodex.tvguideengine.MobileNavigationDirections
import com.evrodex.tvguideengine.R

/**
 * The private constructor allows no instances, so the factories are reached only through the
 * companion object.
 */
class LiveContainerFragmentDirections private constructor() {
    companion object {
        fun actionMainToDetail(): NavDirections =
                ActionOnlyNavDirections(R.id.action_main_to_detail)

        fun actionGoToDetails(): NavDirections = MobileNavigationDirections.actionGoToDetails()

        fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()

        fun actionGoToSettings(): NavDirections = MobileNavigationDirections.actionGoToSettings()

        fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()
    }
}
