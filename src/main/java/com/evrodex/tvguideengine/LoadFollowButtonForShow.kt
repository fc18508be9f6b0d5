/*
 * Same as the episode variant, but looks up the favourite-show rows by the given show's programme
 * id.
 */
package com.evrodex.tvguideengine

import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.domain.domainmodel.Show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFollowButtonForShow(activity: MainActivity, show: Show) {
    val ctx = activity.baseContext
    val fShowDao = AppDatabase.getDatabase(ctx).favoriteShow()
    // A null programmeId throws here before any view update.
    val fShow = fShowDao.getShowById(show.programmeId!!)
    withContext(Dispatchers.Main) {
        updateFollowButton(activity, fShow)
    }
}
