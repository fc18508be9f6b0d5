/*
 * Activates the follow button when at least one favourite-show row matched; an empty list clears
 * it.
 */
package com.evrodex.tvguideengine

import android.widget.ImageButton
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB

fun updateFollowButton(activity: MainActivity, favShow: List<FavoriteShowDB>) {
    val btn = activity.findViewById<ImageButton>(R.id.followShowButton)
    btn.isActivated = favShow.isNotEmpty()
}
