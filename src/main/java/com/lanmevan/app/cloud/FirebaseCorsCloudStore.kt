/*
 * Keeps each user's profile documents in Firestore under users/<uid>/corsProfiles with optimistic
 * concurrency. A writer passes the revision it last read, and put reports false instead of
 * overwriting when another writer got there first.
 */
package com.lanmevan.app.cloud

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

/** Real CRS-profile collection over Firestore. [put] runs in a transaction and
 *  only writes when the stored revision matches the expected one. */
class FirebaseCorsCloudStore : CorsCloudStore {
    private val fs get() = FirebaseFirestore.getInstance()

    private fun collection(uid: String): CollectionReference =
        fs.collection("users").document(uid).collection("corsProfiles")

    override suspend fun list(uid: String): Map<String, Map<String, Any?>> =
        collection(uid).get(Source.SERVER).await().documents
            .mapNotNull { doc -> doc.data?.let { doc.id to it } }
            .toMap()

    override suspend fun put(
        uid: String, id: String, expected: Long, doc: Map<String, Any?>,
    ): Boolean {
        val ref = collection(uid).document(id)
        return fs.runTransaction { tx ->
            val stored = (tx.get(ref).get("revision") as? Number)?.toLong() ?: 0L
            if (stored != expected) return@runTransaction false
            tx.set(ref, doc + ("revision" to (expected + 1L)))
            true
        }.await()
    }
}
