/*
 * Finishes a remote config synchronization and then adds the show to favorites. On success it
 * loads the ad, in-app update, general and rating configs and marks the repository synchronized;
 * on failure it marks it unsynchronized. Both branches then call addToFavoritesWithLimit with the
 * general config's favorite limit, the premium flag, a new FavoriteShowDB record and the favorites
 * DAO, and report the outcome through FavoriteResultCallback.
 */
package com.evrodex.tvguideengine.ui.showdetails

import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.evrodex.common.addToFavoritesWithLimit
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.Show

/**
 * T only has to match the task's result type; the result value is never read.
 */
class SynchronizeCompleteListener<T>(
    private val repository: RemoteConfigRepository,
    private val adapter: ShowDetailsAdapter,
    private val show : Show,
    private val view : View
)
    : OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
        if (task.isSuccessful) {
            Log.d("RemoteConfigRepository", "synchronize: operation succeeded")
            // These loaders run before isSynchronized is set and before favoriteLimitCount is read
            // below.
            RemoteConfigRepository.loadAdConfig()
            RemoteConfigRepository.loadInAppUpdatesConfig()
            RemoteConfigRepository.loadGeneralConfig()
            RemoteConfigRepository.loadAppRatingConfig()
            RemoteConfigRepository.isSynchronized = true
            // show.programmeId must be non-null because of the !!. The record is stamped with the
            // current time in milliseconds. The view's context must be an AppCompatActivity, since
            // it supplies both the scope and the database.
            addToFavoritesWithLimit(
                RemoteConfigRepository.generalConfig.favoriteLimitCount,
                adapter.subViewModel.isSubscribedToPremium,
                FavoriteShowDB(
                    show.programmeId!!,
                    show.title,
                    show.image,
                    System.currentTimeMillis()
                ),
                (view.context as AppCompatActivity).lifecycleScope,
                AppDatabase.getDatabase(view.context).favoriteShow(),
                FavoriteResultCallback(view, adapter)
            )
        } else {
            Log.d("RemoteConfigRepository", "synchronize: operation failed !")
            // On failure isSynchronized is cleared, but the favorite is still added using whatever
            // limit generalConfig currently holds.
            RemoteConfigRepository.isSynchronized = false
            // This is the same call as in the success branch, so a failed sync does not stop a
            // favorite from being added.
            addToFavoritesWithLimit(
                RemoteConfigRepository.generalConfig.favoriteLimitCount,
                adapter.subViewModel.isSubscribedToPremium,
                FavoriteShowDB(
                    show.programmeId!!,
                    show.title,
                    show.image,
                    System.currentTimeMillis()
                ),
                (view.context as AppCompatActivity).lifecycleScope,
                AppDatabase.getDatabase(view.context).favoriteShow(),
                FavoriteResultCallback(view, adapter)
            )
        }
    }
}
