/*
 * Lists the actions the favorite shows screen sends from its views to the code that handles them.
 * Each action except OnSubscribeButtonClick carries the show involved, and OnMenuButtonClick also
 * carries the clicked view.
 */
package com.evrodex.tvguideengine.ui.favoriteshows

import android.view.View

import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow

/**
 * Encapsulates the different operations available from the presentation layer.
 */
sealed class FavoriteShowsEvents {
    class OnMenuButtonClick(val favShow: FavoriteShow, val button: View) : FavoriteShowsEvents()
    class OnRemoveShow(val show: FavoriteShow) : FavoriteShowsEvents()
    class OnFavoriteShowClick(val favShow: FavoriteShow) : FavoriteShowsEvents()
    class OnToggleRecurringReminder(val enable: Boolean, val favShow: FavoriteShow) : FavoriteShowsEvents()
    class OnSaveReminder(val favShow: FavoriteShow) : FavoriteShowsEvents()
    object OnSubscribeButtonClick : FavoriteShowsEvents()
}
