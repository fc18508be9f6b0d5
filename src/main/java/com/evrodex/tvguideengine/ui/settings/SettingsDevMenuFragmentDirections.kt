/*
 * Navigation actions reachable from the developer menu, each returning the shared global action
 * from MobileNavigationDirections unchanged.
 */
package com.evrodex.tvguideengine.ui.settings

import androidx.navigation.NavDirections
import com.evrodex.tvguideengine.MobileNavigationDirections

/**
 * This class is not instantiable, and only the companion functions are used.
 */
class SettingsDevMenuFragmentDirections private constructor() {
  companion object {
    public fun actionGoToDetails(): NavDirections =
        MobileNavigationDirections.actionGoToDetails()

    public fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()

    public fun actionGoToSettings(): NavDirections = MobileNavigationDirections.actionGoToSettings()

    public fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()
  }
}
