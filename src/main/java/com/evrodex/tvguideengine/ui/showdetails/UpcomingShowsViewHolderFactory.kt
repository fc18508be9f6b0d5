/*
 * Creates an upcoming-shows view holder for a parent, as a function value that callers can pass
 * along.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.view.ViewGroup

object UpcomingShowsViewHolderFactory : (ViewGroup) -> ShowDetailsAdapter.UpcomingShowsViewHolder {
    override fun invoke(parent: ViewGroup): ShowDetailsAdapter.UpcomingShowsViewHolder {
        return ShowDetailsAdapter.UpcomingShowsViewHolder(parent)
    }
}
