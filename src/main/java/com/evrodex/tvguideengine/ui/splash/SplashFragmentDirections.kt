/*
 * Provides the splash screen's navigation actions by forwarding each one to the matching global
 * action in MobileNavigationDirections. The private constructor means callers only use the
 * companion functions.
 */
package com.evrodex.tvguideengine.ui.splash

import androidx.navigation.NavDirections
import com.evrodex.tvguideengine.MobileNavigationDirections

class SplashFragmentDirections private constructor() {
  companion object {
    fun actionGoToDetails(): NavDirections =
        MobileNavigationDirections.actionGoToDetails()

    fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()

    fun actionGoToSettings(): NavDirections = MobileNavigationDirections.actionGoToSettings()

    fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()
  }
}
