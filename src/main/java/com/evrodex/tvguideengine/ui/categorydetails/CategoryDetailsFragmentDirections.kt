/*
 * Builds the NavDirections that leave the category details screen. Only catDetToShowOcc carries
 * arguments, packed into a Bundle under the same names as its parameters; the other factories are
 * either action-only or hand off to MobileNavigationDirections. The private constructor means
 * callers go through the companion functions.
 */
package com.evrodex.tvguideengine.ui.categorydetails

import android.os.Bundle

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.evrodex.tvguideengine.MobileNavigationDirections
import com.evrodex.tvguideengine.R

class CategoryDetailsFragmentDirections private constructor() {
    /**
     * programmeId may be null, and putString then stores null under its key.
     */
    private data class CatDetToShowOcc(
        val programmeId: String?,
        val showPicture: String,
        val programmeTitle: String
    ) : NavDirections {
        /**
         * The destination comes from this action id; the bundle below supplies its arguments.
         */
        override fun getActionId(): Int = R.id.cat_det_to_show_occ

        @Suppress("CAST_NEVER_SUCCEEDS")
        override fun getArguments(): Bundle {
                val result = Bundle()
                result.putString("programmeId", this.programmeId)
                result.putString("showPicture", this.showPicture)
                result.putString("programmeTitle", this.programmeTitle)
                return result
            }
    }

    /**
     * Entry points used by the fragment; the four actionGoTo functions return whatever the shared
     * MobileNavigationDirections builds.
     */
    companion object {
        fun actionCategoryDetailsToNavDetail(): NavDirections = ActionOnlyNavDirections(R.id.action_category_details_to_nav_detail)

        fun catDetToShowOcc(programmeId: String?, showPicture: String, programmeTitle: String): NavDirections =
                CatDetToShowOcc(programmeId, showPicture, programmeTitle)

        fun actionGoToDetails(): NavDirections = MobileNavigationDirections.actionGoToDetails()

        fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()

        fun actionGoToSettings(): NavDirections = MobileNavigationDirections.actionGoToSettings()

        fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()
    }
}
