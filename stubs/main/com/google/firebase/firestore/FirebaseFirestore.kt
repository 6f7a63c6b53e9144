// Stand-in for the unavailable Cloud Firestore SDK (com.google.firebase:firebase-firestore is not served
// here). A small working in-memory document store with only the members the app calls: collections and
// documents by path, get/set (replace or merge), collection listing, transactions (reads before writes,
// all writes applied atomically) and write batches. Values are stored as Firestore stores them (whole
// numbers as Long, floating point as Double, nested maps and lists copied). One store per Firebase
// project id of the default FirebaseApp, kept for the life of the process; it is both "server" and
// "cache", so every Source reads the same data. Calls return real com.google.android.gms.tasks.Task objects.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException

/** Firestore failure (invalid data, misuse of a transaction or batch). */
class FirebaseFirestoreException(message: String) : FirebaseException(message)

enum class Source { DEFAULT, SERVER, CACHE }

/** Options for [DocumentReference.set]; [merge] merges the given fields into the stored document. */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

class FirebaseFirestore private constructor() {

    /** Documents by full path ("users/u1/corsProfiles/p1"); guarded by itself. */
    internal val documents = HashMap<String, Map<String, Any?>>()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, checkPath(collectionPath, odd = true))

    fun batch(): WriteBatch = WriteBatch(this)

    /**
     * Runs [updateFunction] once with the store locked, so no other write can come between its reads
     * and its writes; its writes are applied together after it returns, or not at all when it throws.
     */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> =
        synchronized(documents) {
            try {
                val tx = Transaction(this)
                val result = updateFunction.apply(tx)
                apply(tx.writes)
                Tasks.forResult(result)
            } catch (e: Exception) {
                Tasks.forException(e)
            }
        }

    internal fun read(path: String): DocumentSnapshot = synchronized(documents) {
        DocumentSnapshot(DocumentReference(this, path), documents[path]?.let { copyValue(it) as Map<String, Any?> })
    }

    internal fun list(collectionPath: String): QuerySnapshot = synchronized(documents) {
        val prefix = "$collectionPath/"
        QuerySnapshot(documents.keys
            .filter { it.startsWith(prefix) && '/' !in it.substring(prefix.length) }
            .sorted()
            .map { read(it) })
    }

    /** Applies every write or, when one of them holds unsupported data, none of them. */
    internal fun apply(writes: List<Write>) = synchronized(documents) {
        if (writes.size > MAX_WRITES) throw FirebaseFirestoreException("Maximum $MAX_WRITES writes allowed per request")
        val staged = HashMap<String, Map<String, Any?>?>()
        for (w in writes) {
            val current = if (w.path in staged) staged[w.path] else documents[w.path]
            staged[w.path] = when {
                w.data == null -> null
                w.merge && current != null -> mergeMaps(current, w.data)
                else -> w.data
            }
        }
        staged.forEach { (path, data) -> if (data == null) documents.remove(path) else documents[path] = data }
    }

    internal class Write(val path: String, val data: Map<String, Any?>?, val merge: Boolean)

    companion object {
        private const val MAX_WRITES = 500
        private val instances = HashMap<String, FirebaseFirestore>()

        /** The instance of the default FirebaseApp; throws IllegalStateException when it is not initialized. */
        @JvmStatic
        fun getInstance(): FirebaseFirestore {
            val projectId = FirebaseApp.getInstance().options.projectId
            requireNotNull(projectId) { "FirebaseOptions.getProjectId() cannot be null" }
            return synchronized(instances) { instances.getOrPut(projectId) { FirebaseFirestore() } }
        }

        internal fun checkPath(path: String, odd: Boolean): String {
            val segments = path.trim('/').split('/')
            require(segments.none { it.isEmpty() }) { "Invalid path ($path). Paths must not contain // in them." }
            require(segments.size % 2 == (if (odd) 1 else 0)) {
                if (odd) "Invalid collection reference. Collection references must have an odd number of segments, but $path has ${segments.size}"
                else "Invalid document reference. Document references must have an even number of segments, but $path has ${segments.size}"
            }
            return segments.joinToString("/")
        }

        /** Document data as Firestore stores it. */
        internal fun toDocument(data: Any): Map<String, Any?> {
            if (data !is Map<*, *>) throw IllegalArgumentException("Only Map document data is supported by this stand-in")
            @Suppress("UNCHECKED_CAST")
            return copyValue(data) as Map<String, Any?>
        }

        private fun copyValue(v: Any?): Any? = when (v) {
            null, is String, is Boolean, is Long, is Double -> v
            is Int, is Short, is Byte -> (v as Number).toLong()
            is Float -> v.toDouble()
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { out ->
                v.forEach { (k, x) ->
                    if (k !is String) throw IllegalArgumentException("Map keys must be strings")
                    out[k] = copyValue(x)
                }
            }
            is List<*> -> v.map(::copyValue)
            is Array<*> -> v.map(::copyValue)
            is ByteArray -> v.copyOf()
            else -> throw IllegalArgumentException("Unsupported value type: ${v.javaClass.name}")
        }

        /** Merge semantics of set(..., merge()): nested maps merge field by field, other values replace. */
        private fun mergeMaps(base: Map<String, Any?>, update: Map<String, Any?>): Map<String, Any?> {
            val out = LinkedHashMap(base)
            for ((k, v) in update) {
                val old = out[k]
                @Suppress("UNCHECKED_CAST")
                out[k] = if (old is Map<*, *> && v is Map<*, *>) mergeMaps(old as Map<String, Any?>, v as Map<String, Any?>) else v
            }
            return out
        }
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, FirebaseFirestore.checkPath("$path/$documentPath", odd = false))

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)

    @Suppress("UNUSED_PARAMETER")
    fun get(source: Source): Task<QuerySnapshot> = Tasks.forResult(firestore.list(path))
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, FirebaseFirestore.checkPath("$path/$collectionPath", odd = true))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(path))

    fun set(data: Any): Task<Void> = write(data, merge = false)

    fun set(data: Any, options: SetOptions): Task<Void> = write(data, options.merge)

    private fun write(data: Any, merge: Boolean): Task<Void> = try {
        firestore.apply(listOf(FirebaseFirestore.Write(path, FirebaseFirestore.toDocument(data), merge)))
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    /** Field value by name or dotted path ("a.b"); null when absent or the document does not exist. */
    fun get(field: String): Any? =
        field.split('.').fold(data as Any?) { value, part -> (value as? Map<*, *>)?.get(part) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = ArrayList<FirebaseFirestore.Write>()

    /** Reads must come before writes, as in Firestore. */
    fun get(documentRef: DocumentReference): DocumentSnapshot {
        if (writes.isNotEmpty()) throw FirebaseFirestoreException("Firestore transactions require all reads to be executed before all writes.")
        return firestore.read(documentRef.path)
    }

    fun set(documentRef: DocumentReference, data: Any): Transaction = also {
        writes += FirebaseFirestore.Write(documentRef.path, FirebaseFirestore.toDocument(data), merge = false)
    }

    fun delete(documentRef: DocumentReference): Transaction = also {
        writes += FirebaseFirestore.Write(documentRef.path, null, merge = false)
    }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<FirebaseFirestore.Write>()
    private var committed = false

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = add(
        FirebaseFirestore.Write(documentRef.path, FirebaseFirestore.toDocument(data), merge = false))

    fun delete(documentRef: DocumentReference): WriteBatch = add(FirebaseFirestore.Write(documentRef.path, null, merge = false))

    /** All writes are applied together, or none when one fails. */
    fun commit(): Task<Void> = try {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        firestore.apply(writes)
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun add(write: FirebaseFirestore.Write): WriteBatch = also {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        writes += write
    }
}
