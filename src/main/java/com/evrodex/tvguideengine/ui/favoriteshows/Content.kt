package com.evrodex.tvguideengine.ui.favoriteshows

import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow

/**
 * One row of the favourites list: a day header, a favourite, or the limit footer.
 */
sealed class Content {
    data class Header(val title: String) : Content()
    data class MainContent(val favoriteShow: FavoriteShow) : Content()
    data class Footer(val title: String) : Content()
}
