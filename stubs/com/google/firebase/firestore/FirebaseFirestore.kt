// Stand-in for Cloud Firestore (firebase-firestore is not served): the members SubscriptionStatusRepository calls,
// over in-memory collections seeded from firebase-data.json ("firestore"; "subscriptions" is empty: nobody has paid).
// Writes stay in memory. Results come as completed gms Tasks, whose listeners run on the main looper.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader

class FirebaseFirestore private constructor() {
    private val collections: JsonObject = JsonParser.parseReader(
        InputStreamReader(FirebaseFirestore::class.java.getResourceAsStream("/firebase-data.json")!!, Charsets.UTF_8)
    ).asJsonObject.getAsJsonObject("firestore")

    internal fun documents(collection: String): JsonObject =
        collections.getAsJsonObject(collection) ?: JsonObject().also { collections.add(collection, it) }

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun runBatch(function: (WriteBatch) -> Unit): Task<Void> {
        val batch = WriteBatch()
        function(batch)
        synchronized(this) { batch.writes.forEach { (doc, data) -> documents(doc.collection).add(doc.id, data) } }
        return Tasks.forResult(null)
    }

    companion object {
        private val single by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance() = single
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val name: String) {
    fun document(documentPath: String) = DocumentReference(name, documentPath)

    /**
     * Values are compared as strings here, so a field holding the number 1 matches "1", and an
     * empty values list matches nothing; Firestore compares by type and throws
     * IllegalArgumentException for an empty list.
     */
    fun whereIn(field: String, values: List<Any?>) = Query(firestore, name, field, values.map { it.toString() })
}

class DocumentReference internal constructor(internal val collection: String, internal val id: String)

class Query internal constructor(
    private val firestore: FirebaseFirestore, private val collection: String, private val field: String, private val values: List<String>
) {
    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(synchronized(firestore) {
        firestore.documents(collection).entrySet().map { it.value.asJsonObject }
            .filter { it[field]?.takeIf { value -> value.isJsonPrimitive }?.asString in values }
            .map { QueryDocumentSnapshot(it.deepCopy()) }
    }))
}

class QuerySnapshot internal constructor(documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> by documents

class QueryDocumentSnapshot internal constructor(private val data: JsonElement) {
    fun <T> toObject(valueType: Class<T>): T? = Gson().fromJson(data, valueType)
}

class WriteBatch internal constructor() {
    internal val writes = mutableListOf<Pair<DocumentReference, JsonElement>>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch {
        writes += documentRef to Gson().toJsonTree(data)
        return this
    }
}
