/*
 * Reads the favourite-show rows for the current episode's programme and updates the follow button
 * from them on the main dispatcher.
 */
package com.evrodex.tvguideengine

import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFollowButtonForEpisode(activity: MainActivity, actionBarState: ActionBarState) {
    val ctx = activity.baseContext
    val fShowDao = AppDatabase.getDatabase(ctx).favoriteShow()
    // Both the episode and its programmeId must be non-null, or this throws.
    val fShow = fShowDao.getShowById(actionBarState.episode!!.programmeId!!)
    // Only the view update moves to Main; the query runs on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        updateFollowButton(activity, fShow)
    }
}
