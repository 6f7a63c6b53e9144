/*
 * Stores a user's profile, settings, coordinate systems, projects and project files in Firestore
 * and Firebase Storage, all nested under the users document for a uid. A project is one root
 * document that holds the header fields plus the project, coordinate-system and settings maps,
 * with five child collections for points, stakeoutTargets, stakeoutResults, cogoHistory and
 * pointChecks. putProject builds the desired child documents, compares them with the existing ids
 * to find orphans to delete, and writes under an optimistic revision check, so a caller holding a
 * stale revision gets null. Files are uploaded as Storage blobs, and listFiles reads a matching
 * metadata document for each one.
 */
package com.lanmevan.app.cloud

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import kotlinx.coroutines.tasks.await

/**
 * Firebase implementation over Firestore (docs) + Storage (files), with a transactional
 * revision guard on project writes and cleanup of orphaned child documents.
 */
class FirebaseCloudStore(override val filesEnabled: Boolean = false) : CloudStore {

    /**
     * Both instances are obtained lazily on first access, not when the store is constructed.
     */
    private val db: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }
    private val storage: FirebaseStorage by lazy { FirebaseStorage.getInstance() }

    private fun user(uid: String) = db.collection("users").document(uid)
    private fun project(uid: String, id: String) =
        user(uid).collection("projects").document(id)

    /**
     * The merge option keeps any existing user fields that are not in doc.
     */
    override suspend fun putUser(uid: String, doc: Map<String, Any?>) {
        user(uid).set(doc, SetOptions.merge()).await()
    }

    override suspend fun getSettings(uid: String): Map<String, Any?>? =
        user(uid).collection("settings").document("app").get().await().data

    /**
     * A set without merge replaces the whole settings document.
     */
    override suspend fun putSettings(uid: String, doc: Map<String, Any?>) {
        user(uid).collection("settings").document("app").set(doc).await()
    }

    override suspend fun getCrs(uid: String, crsId: String): Map<String, Any?>? =
        user(uid).collection("coordinateSystems").document(crsId).get().await().data

    override suspend fun putCrs(uid: String, crsId: String, doc: Map<String, Any?>) {
        user(uid).collection("coordinateSystems").document(crsId).set(doc).await()
    }

    /**
     * Documents with null data are skipped, and each result is keyed by its document id.
     */
    override suspend fun listCrs(uid: String): Map<String, Map<String, Any?>> =
        user(uid).collection("coordinateSystems").get().await().documents
            .mapNotNull { d -> d.data?.let { d.id to it } }.toMap()

    override suspend fun listProjects(uid: String): List<RemoteProjectHeader> =
        user(uid).collection("projects").get().await().documents
            .mapNotNull { d -> d.data?.let { header(it) } }

    override suspend fun getProject(
        uid: String,
        cloudId: String,
    ): Pair<RemoteProjectHeader, ProjectBundle>? {
        val ref = project(uid, cloudId)
        // Returns null when the project document does not exist.
        val root = ref.get().await().data ?: return null
        // The project and coordinateSystem entries must be present, or the non-null casts throw;
        // the two settings maps may be absent. Points and targets are keyed by their "name" field
        // rather than their document id, and each child collection is a separate read outside any
        // transaction.
        @Suppress("UNCHECKED_CAST")
        val bundle = ProjectBundle(
            project = root["project"] as Map<String, Any?>,
            coordinateSystem = root["coordinateSystem"] as Map<String, Any?>,
            surveySettings = root["surveySettings"] as Map<String, Any?>?,
            stakeoutSettings = root["stakeoutSettings"] as Map<String, Any?>?,
            points = fetchCollection(ref, "points").associateBy { it["name"] as String },
            stakeoutTargets = fetchCollection(ref, "stakeoutTargets").associateBy { it["name"] as String },
            stakeoutResults = fetchCollection(ref, "stakeoutResults"),
            cogoHistory = fetchCollection(ref, "cogoHistory"),
            pointChecks = fetchCollection(ref, "pointChecks"),
        )
        return header(root) to bundle
    }

    private suspend fun fetchCollection(root: DocumentReference, name: String) =
        root.collection(name).get().await().documents.mapNotNull { it.data }

    override suspend fun putProject(
        uid: String,
        header: RemoteProjectHeader,
        bundle: ProjectBundle,
        expectedRevision: Long,
    ): RemoteProjectHeader? {
        val ref = project(uid, header.cloudId)
        // The stored revision is one past the expected one: expected 4 writes 5, and the returned
        // header carries 5.
        val newHeader = header.copy(revision = expectedRevision + 1)
        val projectDoc = headerDoc(newHeader) + mapOf(
            "project" to bundle.project,
            "coordinateSystem" to bundle.coordinateSystem,
            "surveySettings" to bundle.surveySettings,
            "stakeoutSettings" to bundle.stakeoutSettings,
        )

        // 1) Child writes and orphan deletions staged in one list
        val ops = mutableListOf<Pair<DocumentReference, Map<String, Any?>?>>()
        // Points and targets take their ids from their map keys. Results, history and checks take
        // ids from their canonical form, so entries with equal canonical form share one id and
        // associateBy keeps only the last.
        val docMaps = listOf(
            ref.collection("points") to bundle.points.mapKeys { CloudCodec.docId(it.key) },
            ref.collection("stakeoutTargets") to bundle.stakeoutTargets.mapKeys { CloudCodec.docId(it.key) },
            ref.collection("stakeoutResults") to bundle.stakeoutResults
                .associateBy { CloudCodec.docId(CloudCodec.canonical(it)) },
            ref.collection("cogoHistory") to bundle.cogoHistory
                .associateBy { CloudCodec.docId(CloudCodec.canonical(it)) },
            ref.collection("pointChecks") to bundle.pointChecks
                .associateBy { CloudCodec.docId(CloudCodec.canonical(it)) },
        )
        for ((col, desired) in docMaps) {
            // This read of the existing ids happens before, and outside, the guarded write.
            val existingIds = col.get().await().documents.map { it.id }.toSet()
            for ((id, data) in desired) ops += col.document(id) to data
            for (stale in existingIds - desired.keys) ops += col.document(stale) to null // orphan: delete
        }

        // 2) Up to 450 ops: a single revision-guarded transaction writes everything.
        // Above 450 ops → chunked batches, then a revision-guarded transaction of ONLY the
        // project document publishes the header.
        if (ops.size <= 450) {
            // A missing root document has no revision and reads as 0, so a first upload must pass
            // expectedRevision 0.
            val ok = db.runTransaction { tx ->
                val remote = revisionOf(tx.get(ref).get("revision"))
                // On a mismatch nothing is written and the caller receives null.
                if (remote != expectedRevision) return@runTransaction false
                for ((docRef, data) in ops) {
                    if (data == null) tx.delete(docRef) else tx.set(docRef, data)
                }
                // Set without merge replaces every field of the root document with projectDoc.
                tx.set(ref, projectDoc)
                true
            }.await()
            return if (ok) newHeader else null
        }
        // Large project: advisory base-revision precheck, children via chunked batches,
        // then the guarded outer transaction publishes.
        val remote = revisionOf(ref.get().await().get("revision"))
        // This check only reads; the revision can still change before the final transaction.
        if (remote != expectedRevision) return null
        // For example, 1000 ops commit as batches of 450, 450 and 100. Each batch commits on its
        // own, before the header is published.
        for (chunk in ops.chunked(450)) {
            val batch = db.batch()
            for ((docRef, data) in chunk) {
                if (data == null) batch.delete(docRef) else batch.set(docRef, data)
            }
            batch.commit().await()
        }
        // The revision is checked again inside the transaction, and only the root document is
        // written.
        val ok = db.runTransaction { tx ->
            if (revisionOf(tx.get(ref).get("revision")) != expectedRevision) return@runTransaction false
            tx.set(ref, projectDoc)
            true
        }.await()
        return if (ok) newHeader else null
    }

    /**
     * A missing or non-numeric revision is treated as 0.
     */
    private fun revisionOf(value: Any?): Long = (value as? Number)?.toLong() ?: 0L

    /**
     * Each metadata document must hold name, size, sha256 and updatedAt, or the casts throw.
     */
    override suspend fun listFiles(uid: String, cloudId: String): List<RemoteFile> =
        project(uid, cloudId).collection("files").get().await().documents.mapNotNull { d ->
            val m = d.data ?: return@mapNotNull null
            RemoteFile(
                fileId = d.id,
                name = m["name"] as String,
                size = (m["size"] as Number).toLong(),
                sha256 = m["sha256"] as String,
                updatedAt = (m["updatedAt"] as Number).toLong(),
            )
        }

    private fun blob(uid: String, cloudId: String, fileId: String) =
        storage.reference.child("users/$uid/projects/$cloudId/files/$fileId")

    /**
     * The blob is uploaded first and the Firestore metadata document second, so listFiles shows a
     * file only once its upload has finished.
     */
    override suspend fun putFile(uid: String, cloudId: String, file: RemoteFile, bytes: ByteArray) {
        blob(uid, cloudId, file.fileId).putBytes(
            bytes,
            StorageMetadata.Builder()
                .setCustomMetadata("name", file.name).build(),
        ).await()
        project(uid, cloudId).collection("files").document(file.fileId).set(
            mapOf("name" to file.name, "size" to file.size, "sha256" to file.sha256, "updatedAt" to file.updatedAt),
        ).await()
    }

    /**
     * getBytes fails when the object is larger than MAX_FILE_BYTES.
     */
    override suspend fun getFile(uid: String, cloudId: String, fileId: String): ByteArray =
        blob(uid, cloudId, fileId).getBytes(MAX_FILE_BYTES).await()

    /**
     * The header fields are flattened into the root project document, which is where header()
     * reads them back from.
     */
    private fun headerDoc(h: RemoteProjectHeader): Map<String, Any?> = mapOf(
        "cloudId" to h.cloudId,
        "name" to h.name,
        "revision" to h.revision,
        "updatedAt" to h.updatedAt,
        "updatedByDevice" to h.updatedByDevice,
        "crsCloudId" to h.crsCloudId,
    )

    /**
     * name and updatedByDevice fall back to an empty string. The other four fields are required
     * and throw if absent.
     */
    private fun header(d: Map<String, Any?>) = RemoteProjectHeader(
        cloudId = d["cloudId"] as String,
        name = d["name"] as? String ?: "",
        revision = (d["revision"] as Number).toLong(),
        updatedAt = (d["updatedAt"] as Number).toLong(),
        updatedByDevice = d["updatedByDevice"] as? String ?: "",
        crsCloudId = d["crsCloudId"] as String,
    )

    /**
     * 100 * 1024 * 1024 is 104,857,600 bytes.
     */
    companion object {
        /** Per-file download ceiling (used by getFile). */
        const val MAX_FILE_BYTES: Long = 100L * 1024 * 1024
    }
}
