// Stand-in for the Firebase Realtime Database client (firebase-database is not served): the members the app calls,
// over an in-memory JSON tree read from firebase-data.json ("database") on the class path; writes stay in memory.
// Listeners are called back on the main looper. config/apiToken is the token the stand-in TV-guide server accepts,
// config/genre the genre keys of the genre order screen.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader

class FirebaseDatabase private constructor() {
    internal val root: JsonObject = JsonParser.parseReader(
        InputStreamReader(FirebaseDatabase::class.java.getResourceAsStream("/firebase-data.json")!!, Charsets.UTF_8)
    ).asJsonObject.getAsJsonObject("database")

    fun setPersistenceEnabled(isEnabled: Boolean) {}

    fun getReference(path: String) = DatabaseReference(this, path.split('/').filter { it.isNotEmpty() })

    companion object {
        private val single by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance() = single
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val node = synchronized(database) {
            path.fold<String, JsonElement?>(database.root) { node, key -> (node as? JsonObject)?.get(key) }?.deepCopy()
        }
        Handler(Looper.getMainLooper()).post { listener.onDataChange(DataSnapshot(node)) }
    }

    fun setValue(value: Any?): Task<Void> {
        synchronized(database) {
            path.dropLast(1).fold(database.root) { node, key -> node.getAsJsonObject(key) ?: JsonObject().also { node.add(key, it) } }
                .add(path.last(), Gson().toJsonTree(value))
        }
        return Tasks.forResult(null)
    }
}

class DataSnapshot internal constructor(private val node: JsonElement?) {
    val value: Any? get() = node?.let { Gson().fromJson(it, Any::class.java) }

    val children: Iterable<DataSnapshot>
        get() = when (node) {
            is JsonObject -> node.entrySet().map { DataSnapshot(it.value) }
            is JsonArray -> node.map { DataSnapshot(it) }
            else -> listOf()
        }

    fun <T> getValue(valueType: Class<T>): T? = Gson().fromJson(node, valueType)
}

class DatabaseError private constructor(val message: String) {
    fun toException() = Exception(message)
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
