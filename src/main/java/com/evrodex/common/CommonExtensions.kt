/*
 * Turns callback-style Play Services tasks and Realtime Database single reads into suspend calls,
 * maps LiveData values through suspend functions, and toggles a show's favorite state in the local
 * database. followLogic drives the favorite flow: an activated button leads to a delete, otherwise
 * to an insert guarded by a free-tier limit. That limit is read only after remote config is
 * synchronized, through the shared isSynchronized flag and fetchAndActivateTask held in
 * RemoteConfigRepository. Both database helpers run the DAO work on Dispatchers.IO and report the
 * outcome through optional callbacks on the caller's scope. Smaller helpers cover keyboard
 * dismissal, list filtering, class-tagged logging and version lookup.
 */
package com.evrodex.common

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import com.evrodex.tvguideengine.data.favoriteshows.FavoriteShowsDAO
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Clears the focus from current focused view and hides virtual keyboard.
 */
fun Activity.clearCurrentFocus() {
    // currentFocus is null when nothing has focus; clearFocus is then skipped, but the hide call
    // still runs with a null window token.
    val view = currentFocus
    view?.clearFocus()
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
}

/**
 * makes a task (like firestore operations for example) awaitable
 */
suspend fun <T> Task<T>.awaitTaskResult() = suspendCoroutine<T> { continuation ->
    addOnCompleteListener {
        // A successful task is assumed to carry a non-null result and a failed one a non-null
        // exception, because both are force-unwrapped before resuming.
        if (it.isSuccessful) continuation.resume(it.result!!) else continuation.resumeWithException(it.exception!!)
    }
}

/**
 * returns a snapshot/value of data stored at reference uri
 */
suspend fun FirebaseDatabase.getData(reference: String) =
    suspendCoroutine<DataSnapshot> { continuation ->
        getReference(reference).addListenerForSingleValueEvent(object : ValueEventListener {
            // A cancelled read, for example one refused by database rules, surfaces as an
            // exception thrown from getData.
            override fun onCancelled(error: DatabaseError) =
                continuation.resumeWithException(error.toException())

            // A single-value listener fires once, so the continuation is resumed exactly once per
            // call.
            override fun onDataChange(snapshot: DataSnapshot) = continuation.resume(snapshot)
        })
    }

/**
 * modifies this LiveData according to mapping function
 */
fun <X, Y> LiveData<X>.map(
    coroutineDispatcher: CoroutineDispatcher = Dispatchers.Main,
    coroutineScope: CoroutineScope = CoroutineScope(coroutineDispatcher),
    mapFunction: suspend (X) -> Y
): LiveData<Y> {
    val data = MediatorLiveData<Y>()

    // The source is observed only while the returned MediatorLiveData itself has active observers.
    data.addSource(this) {
        // Null source values are dropped, so the mapped LiveData keeps its previous value.
        if (it == null) return@addSource

        // Each source value is mapped in its own coroutine on coroutineDispatcher, and postValue
        // lets mapFunction run on any dispatcher.
        coroutineScope.launch(coroutineDispatcher) {
            // postValue coalesces, so if several results are posted before the main thread runs,
            // only the last one is delivered.
            data.postValue(mapFunction(it))
        }
    }

    return data
}

/* ------------------------------------------------------------------------- */
//database functions

/**
 * takes care of synchronization and thread-safety for favorite shows inserts
 */
fun addToFavoritesWithLimit(
    limit: Int,
    limitUnlocked: Boolean,
    favoriteShow: FavoriteShowDB,
    cs: CoroutineScope,
    dao: FavoriteShowsDAO,
    onFinish: ((Boolean,Boolean) -> Unit)? = null
) {
    // The callback runs on the dispatcher of cs, because only the DAO calls switch to IO.
    cs.launch {
        // Premium users skip the count entirely, so they have no limit.
        if (!limitUnlocked) {
            // get the size
            val shows = withContext(Dispatchers.IO) {
                // The whole table is loaded only to take its size.
                dao.getAllSync()
            }
            // With limit 5, five stored shows give onFinish(false, true) and no insert, while four
            // stored shows let the insert proceed.
            if (shows.size >= limit) {
                //we've reached the free limit, return
                onFinish?.invoke(false,true)
                return@launch
            }
        }
        // Any exception from addShow becomes false instead of propagating into cs.
        val operationSucceeded = withContext(Dispatchers.IO) {
            try {
                dao.addShow(favoriteShow)
                true
            } catch (e: Exception) {
                false
            }
        }

        // The second flag is always false here, because the limit case has already returned.
        onFinish?.invoke(operationSucceeded,false)
    }
}

/**
 * takes care of synchronization and thread-safety for favorite shows deletes
 */
fun removeFromFavorites(
    programmeId: String,
    cs: CoroutineScope,
    dao: FavoriteShowsDAO,
    onFinish: ((Boolean) -> Unit)? = null
) {
    cs.launch {
        // A failing delete is reported as false rather than thrown.
        val operationSucceeded = withContext(Dispatchers.IO) {
            try {
                dao.deleteById(programmeId)
                true
            } catch (e: Exception) {
                false
            }
        }

        onFinish?.invoke(operationSucceeded)
    }
}
/**
 * An activated button means the show is already a favorite, so a tap either deletes it or tries to
 * insert it.
 */
fun followLogic(context: Context,show: Show,followShowButton: ImageButton,lifecycleScope: CoroutineScope,subViewModel: SubscriptionStatusViewModel)
{

    if (followShowButton.isActivated)
    {
        // programmeId must be non-null, or the force-unwrap throws before any database work.
        removeFromFavorites(show.programmeId!!,lifecycleScope,AppDatabase.getDatabase(followShowButton.context).favoriteShow())
        {
            Toast.makeText(context,if(it) "Deleted from favorites" else "Operation couldn't complete",Toast.LENGTH_LONG).show()
            // The button is deactivated only on a successful delete and stays activated after a
            // failure.
            followShowButton.isActivated = !it
        }
    }

    else {
        // called once the insert finished or the free limit was reached

        val onFinish = { addedShowFavorites: Boolean, reachedFreeLimit: Boolean ->
            if (reachedFreeLimit) {
                // Alert

                SubscriptionActivity
                    .startActivity(
                        context as Activity,
                        Gson()
                            .toJson(subViewModel.subscriptionData.value),
                        SubscriptionActivity.REJECTED_TYPE_FAVORITES_LIMIT
                    )
            } else {
                Toast.makeText(
                    context,
                    if (addedShowFavorites) "Added to favorites" else "Operation couldn't complete",
                    Toast.LENGTH_LONG
                )
                    .show()

                // reachedFreeLimit is always false in this branch, so the button's state follows
                // addedShowFavorites alone.
                followShowButton.isActivated =
                    addedShowFavorites && !reachedFreeLimit
            }

        }

        // create a fav-show object and add to DB
        fun addShowToFavorites() {

            // The limit is read when the insert starts, which is after the synchronization logic
            // below has run.
            val limit = RemoteConfigRepository.generalConfig.favoriteLimitCount
            val limitUnlocked = subViewModel.isSubscribedToPremium

            // The current wall-clock time is stored as the moment the show was added.
            val favoriteShow = FavoriteShowDB(
                programmeId = show.programmeId!!,
                title = show.title,
                image = show.image,
                addedTimestamp = System.currentTimeMillis()
            )

            addToFavoritesWithLimit(
                limit,
                limitUnlocked,
                favoriteShow,
                lifecycleScope,
                AppDatabase.getDatabase(context).favoriteShow(),
                onFinish
            )
        }

        // make sure the remote config is synchronized before reading the favorite limit
        if (RemoteConfigRepository.isSynchronized) {
            // If an earlier fetch already loaded the configs, the insert starts immediately.
            Log.d("RemoteConfigRepository", "ensureSynchronized: already synchronized, returning existing value")
            addShowToFavorites()
        } else if (RemoteConfigRepository.fetchAndActivateTask?.isSuccessful == true) {
            // A fetch task that already succeeded also counts as synchronized, even when the flag
            // was never set.
            Log.d("RemoteConfigRepository", "synchronize: already synchronized, returning existing value")
            addShowToFavorites()
        } else {
            val existingTask = RemoteConfigRepository.fetchAndActivateTask
            // A new fetch starts only when none exists or the previous one has finished, which
            // here means it failed; an in-flight task is reused, so concurrent taps share one
            // fetch.
            if (existingTask == null || existingTask.isComplete) {
                Log.d("RemoteConfigRepository", "synchronize: initiating a fetching task")
                RemoteConfigRepository.fetchAndActivateTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
            } else {
                Log.d("RemoteConfigRepository", "synchronize: a task already exists, adding onComplete callback")
            }
            // Play Services runs this listener even when the task has already completed, so the
            // insert always eventually starts.
            RemoteConfigRepository.fetchAndActivateTask?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("RemoteConfigRepository", "synchronize: operation succeeded")
                    RemoteConfigRepository.loadAdConfig()
                    RemoteConfigRepository.loadInAppUpdatesConfig()
                    // The favorite limit read by addShowToFavorites comes from the general config
                    // loaded here.
                    RemoteConfigRepository.loadGeneralConfig()
                    RemoteConfigRepository.loadAppRatingConfig()
                    RemoteConfigRepository.isSynchronized = true
                } else {
                    Log.d("RemoteConfigRepository", "synchronize: operation failed !")
                    RemoteConfigRepository.isSynchronized = false
                }
                // The insert runs even after a failed fetch, using whatever general config is
                // currently held.
                addShowToFavorites()
            }
        }
    }


}
/**
 * returns the elements that don't match the condition, dropping null elements
 */
inline fun <Type> List<Type>.filter(condition: (Type) -> Boolean): List<Type> =
    this.mapNotNull { if (condition(it)) null else it }

/**
 * returns the elements that match the condition, dropping null elements
 */
inline fun <Type> List<Type>.keep(condition: (Type) -> Boolean): List<Type> =
    this.mapNotNull { if (condition(it)) it else null }

/**
 * The log tag is the runtime class's simple name of the receiver, not of the calling file.
 */
inline fun Any.logD(msg: String) = Log.d(this.javaClass.simpleName, msg)
inline fun Any.logWTF(msg: String) = Log.wtf(this.javaClass.simpleName, msg)

/**
 * Returns the version name and code, or null if the package lookup throws for any reason.
 */
fun getVersionInfo(context: Context): Pair<String, Int>? {
    return try {
        // Retrieve the package info.
        val packageInfo = context.packageManager
            .getPackageInfo(context.packageName, /* flags = */ 0)
        Pair(packageInfo.versionName, packageInfo.versionCode)
    } catch (e: Exception) {
        null
    }
}
