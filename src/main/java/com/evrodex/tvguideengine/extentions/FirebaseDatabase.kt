/*
 * Turns a one-shot Firebase Realtime Database read into a suspend call. It attaches a single-value
 * listener at the given path, then resumes with every child converted to DataType, or with the
 * first error.
 */
package com.evrodex.tvguideengine.extentions

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend inline fun <reified DataType> FirebaseDatabase.fetchDataList(reference: String): List<DataType> =
    suspendCancellableCoroutine { cont ->
        val ref = getReference(reference)
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val channelList = mutableListOf<DataType>()
                snapshot.children.forEach { doc ->
                    try {
                        channelList += doc.getValue(DataType::class.java)!!
                    } catch (error: Exception) {
                        cont.resumeWithException(error)
                        // Returning after the first failure keeps the continuation from being
                        // resumed twice, which would throw. A child whose getValue yields null
                        // makes the !! throw and ends up here too.
                        return
                    }
                }
                cont.resume(channelList)
            }

            override fun onCancelled(error: DatabaseError) {
                cont.resumeWithException(error.toException())
            }
        })
    }
