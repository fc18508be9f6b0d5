/*
 * Builds navigation directions for four app actions, each an ActionOnlyNavDirections wrapping one
 * action ID with no arguments. The private constructor leaves the companion functions as the entry
 * points.
 */
package com.evrodex.tvguideengine

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class MobileNavigationDirections private constructor() {
    companion object {
        fun actionGoToDetails(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_go_to_details)
        }

        fun actionGoToMain(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_go_to_main)
        }

        fun actionGoToSettings(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_go_to_settings)
        }

        fun actionGoToPrivacy(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_go_to_privacy)
        }
    }
}
