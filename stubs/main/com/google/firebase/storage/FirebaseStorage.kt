// Stand-in for the unavailable Cloud Storage for Firebase SDK (com.google.firebase:firebase-storage is not
// served here). A small working in-memory object store with only the members the app calls: references by
// path, putBytes with custom metadata and getBytes with a size ceiling. One bucket per storage bucket name
// of the default FirebaseApp, kept for the life of the process. Calls return real
// com.google.android.gms.tasks.Task objects.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException

/** Storage failure, e.g. a missing object or a download above the caller's ceiling. */
class StorageException internal constructor(message: String) : FirebaseException(message)

class StorageMetadata private constructor(internal val customMetadata: Map<String, String>) {
    class Builder {
        private val custom = LinkedHashMap<String, String>()

        /** A null value removes the key. */
        fun setCustomMetadata(key: String, value: String?): Builder = also {
            if (value == null) custom.remove(key) else custom[key] = value
        }

        fun build(): StorageMetadata = StorageMetadata(LinkedHashMap(custom))
    }
}

/** Holder of the upload result type; putBytes returns a Task of [TaskSnapshot]. */
class UploadTask private constructor() {
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val metadata: StorageMetadata)
}

class FirebaseStorage private constructor() {
    internal val objects = HashMap<String, Pair<ByteArray, StorageMetadata>>()

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val instances = HashMap<String, FirebaseStorage>()

        /**
         * The instance for the default FirebaseApp's storage bucket; throws IllegalStateException when the
         * app is not initialized or names no bucket.
         */
        @JvmStatic
        fun getInstance(): FirebaseStorage {
            val bucket = FirebaseApp.getInstance().options.storageBucket
                ?: throw IllegalStateException("FirebaseApp was not initialized with a bucket name.")
            return synchronized(instances) { instances.getOrPut(bucket) { FirebaseStorage() } }
        }
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {

    fun child(pathString: String): StorageReference {
        val child = pathString.split('/').filter { it.isNotEmpty() }.joinToString("/")
        require(child.isNotEmpty()) { "childName cannot be null or empty" }
        return StorageReference(storage, if (path.isEmpty()) child else "$path/$child")
    }

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<UploadTask.TaskSnapshot> {
        if (path.isEmpty()) return Tasks.forException(StorageException("Cannot upload to the root of the bucket."))
        synchronized(storage.objects) { storage.objects[path] = bytes.copyOf() to metadata }
        return Tasks.forResult(UploadTask.TaskSnapshot(bytes.size.toLong(), metadata))
    }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> {
        val stored = synchronized(storage.objects) { storage.objects[path] }
            ?: return Tasks.forException(StorageException("Object does not exist at location."))
        if (stored.first.size > maxDownloadSizeBytes) {
            return Tasks.forException(StorageException("the maximum allowed buffer size was exceeded."))
        }
        return Tasks.forResult(stored.first.copyOf())
    }
}
