package com.evrodex.tvguideengine.ui.genreorder

import android.app.Application
import androidx.lifecycle.LiveDataScope
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evrodex.tvguideengine.domain.domainmodel.GenreOrder
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.apache.commons.lang3.StringUtils

/**
 * Extension function to fetch genre orders from Firebase and emit them to the LiveData.
 * @param application The application context to access preferences.
 */
internal suspend fun LiveDataScope<List<GenreOrder>>.loadGenreOrders(
    application: Application,
) {
    // Suspends until the single read of "config/genre" completes; cancelling the caller cancels
    // the wait.
    val database = FirebaseDatabase.getInstance()
    val genres = suspendCancellableCoroutine<List<String>> { continuation ->
        database.getReference("config/genre").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val genreKeys = ArrayList<String>()
                snapshot.children.forEach { child ->
                    try {
                        // A null child value makes `!!` throw, so the caught exception fails the
                        // whole load instead of skipping that genre.
                        val sourceValue = child.getValue(String::class.java)!!
                        genreKeys.add(sourceValue)
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                        // Because forEach is inline, this leaves onDataChange, so the continuation
                        // is never resumed twice.
                        return
                    }
                }
                // Keys keep the order of the snapshot's children and are then re-sorted below.
                continuation.resume(genreKeys)
            }

            override fun onCancelled(error: DatabaseError) {
                continuation.resumeWithException(error.toException())
            }
        })
    }

    // Sort genres by stored preference order, then put sport, film and comedy before the rest
    val sortedGenres = genres.sortedWith(
        compareBy<String> { genre ->
            MyPreferenceManager.retrieveGenreOrder(application, genre)
        }.thenBy { genre ->
            // Tie-breaker: sport, film and comedy first, others by their key
            when (genre) {
                "sport" -> "0"
                "film" -> "1"
                "comedy" -> "2"
                else -> genre
            }
        }
    )
    
    val genreOrderList = sortedGenres.map { genre ->
        val displayName = when (genre) {
            "childrens" -> "Children"
            "current_affairs" -> "Current Affairs"
            else -> {
                // capitalize only upper-cases the first character, for example "drama" becomes
                // "Drama".
                StringUtils.capitalize(genre)
            }
        }
        GenreOrder(displayName, genre)
    }
    // Emits one list per call; this does not listen for later changes.
    emit(genreOrderList)
}
