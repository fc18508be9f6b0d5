/*
 * Supplies NavDirections for navigation from the prime-time container. One action is built
 * directly from its action ID, and the rest forward to the shared MobileNavigationDirections.
 */
package com.evrodex.tvguideengine.ui.primetime

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.evrodex.tvguideengine.MobileNavigationDirections
import com.evrodex.tvguideengine.R

class PrimeTimeContainerFragmentDirections private constructor() {
  companion object {
    /**
     * ActionOnlyNavDirections carries only the action ID, with no arguments.
     */
    fun actionMainToDetail(): NavDirections = ActionOnlyNavDirections(R.id.action_main_to_detail)

    fun actionGoToDetails(): NavDirections = MobileNavigationDirections.actionGoToDetails()

    fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()

    fun actionGoToSettings(): NavDirections = MobileNavigationDirections.actionGoToSettings()

    fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()
  }
}
