/*
 * Builds navigation actions for the show-details screen. Four shared actions delegate to the
 * graph-wide directions. One action carries a programme's id, picture and title to the occurrences
 * screen as bundle arguments.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.os.Bundle
import androidx.navigation.NavDirections
import com.evrodex.tvguideengine.MobileNavigationDirections
import com.evrodex.tvguideengine.R

class ShowDetailsFragmentDirections private constructor() {
  /**
   * It is a data class, so two instances with equal arguments compare equal.
   */
  private data class ShowDetailstoShowOcc(
    val programmeId: String?,
    val showPicture: String,
    val programmeTitle: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.showDetailstoShowOcc

    /**
     * The keys must match the argument names the destination reads, and a null programmeId is
     * stored as a null string entry.
     */
    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("programmeId", this.programmeId)
        result.putString("showPicture", this.showPicture)
        result.putString("programmeTitle", this.programmeTitle)
        return result
      }
  }

  companion object {
    fun actionGoToDetails(): NavDirections = MobileNavigationDirections.actionGoToDetails()

    fun actionGoToMain(): NavDirections = MobileNavigationDirections.actionGoToMain()

    fun actionGoToSettings(): NavDirections = MobileNavigationDirections.actionGoToSettings()

    fun actionGoToPrivacy(): NavDirections = MobileNavigationDirections.actionGoToPrivacy()

    fun showDetailstoShowOcc(
      programmeId: String?,
      showPicture: String,
      programmeTitle: String
    ): NavDirections = ShowDetailstoShowOcc(programmeId, showPicture, programmeTitle)
  }
}
