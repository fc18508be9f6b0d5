/*
 * Adjusts the show-details popup menu from the show held in the content before the menu is shown.
 * It hides or disables items based on the overview setting, the start time and the available IMDb
 * ids, and retitles the IMDb item for series. Every step casts the content to ShowDetails, so any
 * other content kind throws.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.view.Menu
import android.view.View
import com.evrodex.tvguideengine.R

class ShowDetailsMenuSetup(private val itemView: View, private val content: ShowDetailsAdapter.Content) :
    (Menu) -> Unit {
    override fun invoke(menu: Menu) {
        //show overview
        menu.findItem(R.id.popup_show_overview)?.apply {
            isVisible = itemView.context.resources.getBoolean(R.bool.overviewEnabled)
        }

        //add event
        menu.findItem(R.id.popup_show_add_event)
            .apply {
                // This is in seconds, the same unit as startTimeStamp. Adding an event is enabled
                // only before the start: with a start of 1000, now 999 enables it and now 1000
                // disables it.
                val timeNow = System.currentTimeMillis() / 1000;
                isEnabled = timeNow < (content as ShowDetailsAdapter.Content.ShowDetails).show.startTimeStamp
            }

        //show imdb link
        val imdbLink = menu.findItem(R.id.popup_show_imdb_page)?.apply {
            val info = (content as ShowDetailsAdapter.Content.ShowDetails).show.additionalInfo
            val imdbID: String? = info?.imdbID
            isVisible = info != null && imdbID != null && imdbID.isNotEmpty()
        }

        //series episodes link to the episode page
        if ((content as ShowDetailsAdapter.Content.ShowDetails).show.isSeries) {
            imdbLink!!.title = "IMDb episode page"
        }

        //show imdb series link
        menu.findItem(R.id.popup_show_imdb_series_page).apply {
            val info = (content as ShowDetailsAdapter.Content.ShowDetails).show.additionalInfo
            val seriesID: String? = info?.seriesID
            isVisible = info != null && seriesID != null && seriesID.isNotEmpty()
        }
    }
}
