/*
 * Supplies navigation targets for the timeline screen: a direct action to the detail screen, plus
 * pass-throughs to the shared MobileNavigationDirections actions.
 */
package com.evrodex.tvguideengine.ui.timeline

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.evrodex.tvguideengine.MobileNavigationDirections
import com.evrodex.tvguideengine.R

/**
 * The private constructor leaves the companion functions as the only way to use this class.
 */
class TimelineContainerFragmentDirections private constructor() {
    companion object {
        fun actionTimelineToDetail(): NavDirections =
            ActionOnlyNavDirections(R.id.action_timeline_to_detail)

        fun actionGoToDetails()= MobileNavigationDirections.actionGoToDetails()

        fun actionGoToMain() = MobileNavigationDirections.actionGoToMain()

        fun actionGoToSettings() = MobileNavigationDirections.actionGoToSettings()

        fun actionGoToPrivacy() = MobileNavigationDirections.actionGoToPrivacy()
    }
}
