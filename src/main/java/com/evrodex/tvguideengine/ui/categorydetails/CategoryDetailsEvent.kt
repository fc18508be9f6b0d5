package com.evrodex.tvguideengine.ui.categorydetails

import com.evrodex.tvguideengine.domain.domainmodel.CategoryDetailsShow

/**
 * What the category details screen is asked to do: a show card was tapped, or the details of one
 * airing (show id on a channel) are wanted.
 */
sealed class CategoryDetailsEvent {
    data class OnShowItemClick(val show: CategoryDetailsShow) : CategoryDetailsEvent()

    data class RequestShowDetails(val showId: String, val channelName: String) : CategoryDetailsEvent()
}
