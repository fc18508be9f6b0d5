/*
 * Defines the navigation targets reachable from the favorite shows screen. One action opens the
 * show occurrence destination and carries three arguments in a Bundle. The other four actions are
 * taken from MobileNavigationDirections. Callers can only get NavDirections through the companion
 * object, because the constructor is private.
 */
package com.evrodex.tvguideengine.ui.favoriteshows

import android.os.Bundle

import androidx.navigation.NavDirections

import com.evrodex.tvguideengine.MobileNavigationDirections
import com.evrodex.tvguideengine.R

public class FavoriteShowsFragmentDirections private constructor() {
  private data class ActionFavShowsFragmentToShowOccFragment(
    public val programmeId: String?,
    public val showPicture: String,
    public val programmeTitle: String
  ) : NavDirections {
    public override fun getActionId(): Int
      = R.id.action_favShowsFragment_to_showOccFragment

    /**
     * The Bundle keys must match the argument names the destination reads. A null programmeId is
     * stored as a null string value.
     */
    public override fun getArguments(): Bundle
      {
        val result = Bundle()
        result.putString("programmeId", this.programmeId)
        result.putString("showPicture", this.showPicture)
        result.putString("programmeTitle", this.programmeTitle)
        return result
      }
  }

  public companion object {
    public fun actionFavShowsFragmentToShowOccFragment(
      programmeId: String?,
      showPicture: String,
      programmeTitle: String
    ): NavDirections = ActionFavShowsFragmentToShowOccFragment(programmeId, showPicture,
        programmeTitle)

    /**
     * These shared actions are passed straight through, so this screen uses the same action ids as
     * MobileNavigationDirections.
     */
    public fun actionGoToDetails(): NavDirections =
        MobileNavigationDirections.actionGoToDetails()

    public fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()

    public fun actionGoToSettings(): NavDirections =
        MobileNavigationDirections.actionGoToSettings()

    public fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()
  }
}
