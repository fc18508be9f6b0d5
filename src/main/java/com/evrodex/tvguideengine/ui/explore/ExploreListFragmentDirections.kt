/*
 * Builds the navigation actions this screen can take. A private NavDirections value carries the
 * genre key and name as Bundle arguments, and the other factories pass through to the global
 * actions in MobileNavigationDirections. The constructor is private, so callers go through the
 * companion factories only.
 */
package com.evrodex.tvguideengine.ui.explore

import android.os.Bundle
import androidx.navigation.NavDirections
import com.evrodex.tvguideengine.MobileNavigationDirections
import com.evrodex.tvguideengine.R

class ExploreListFragmentDirections private constructor() {
  /**
   * As a data class, two instances with an equal key and name compare equal.
   */
  private data class ActionNavCategoriesToCategoryDetailsFragment(
    val genreKey: String,

    val genreName: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_nav_categories_to_category_details_fragment

    /**
     * Builds a fresh Bundle on each call; its keys are the argument names the details destination
     * reads.
     */
    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("genreKey", this.genreKey)
        result.putString("genreName", this.genreName)
        return result
      }
  }

  companion object {
    fun actionNavCategoriesToCategoryDetailsFragment(genreKey: String, genreName: String): NavDirections =
        ActionNavCategoriesToCategoryDetailsFragment(genreKey, genreName)

    fun actionGoToDetails(): NavDirections = MobileNavigationDirections.actionGoToDetails()

    fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()

    fun actionGoToSettings(): NavDirections = MobileNavigationDirections.actionGoToSettings()

    fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()
  }
}
