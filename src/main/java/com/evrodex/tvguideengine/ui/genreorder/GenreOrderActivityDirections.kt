/*
 * Exposes the navigation actions available from the genre-order screen, each returning the
 * matching NavDirections from MobileNavigationDirections unchanged. The private constructor leaves
 * only the companion functions for use.
 */
package com.evrodex.tvguideengine.ui.genreorder

import androidx.navigation.NavDirections
import com.evrodex.tvguideengine.MobileNavigationDirections

class GenreOrderActivityDirections private constructor() {
    companion object {
        fun actionGoToDetails(): NavDirections = MobileNavigationDirections.actionGoToDetails()

        fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()

        fun actionGoToSettings(): NavDirections = MobileNavigationDirections.actionGoToSettings()

        fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()
    }
}
