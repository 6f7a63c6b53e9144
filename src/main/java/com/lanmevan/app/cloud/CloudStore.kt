package com.lanmevan.app.cloud

import kotlin.Pair

/**
 * Remote document + content store. The user id is always passed explicitly.
 * Mutation semantics are upsert-by-id unless noted.
 */
interface CloudStore {
    suspend fun putUser(uid: String, doc: Map<String, Any?>)
    /**
     * Null when the user has no settings document.
     */
    suspend fun getSettings(uid: String): Map<String, Any?>?
    suspend fun putSettings(uid: String, doc: Map<String, Any?>)

    /**
     * Keyed by the CRS document id, the same id getCrs and putCrs take.
     */
    suspend fun listCrs(uid: String): Map<String, Map<String, Any?>>
    suspend fun getCrs(uid: String, crsId: String): Map<String, Any?>?
    suspend fun putCrs(uid: String, crsId: String, doc: Map<String, Any?>)

    suspend fun listProjects(uid: String): List<RemoteProjectHeader>
    /**
     * Null when no project exists under cloudId; otherwise the header and bundle are returned
     * together.
     */
    suspend fun getProject(uid: String, cloudId: String): Pair<RemoteProjectHeader, ProjectBundle>?

    /**
     * Write the project header + bundle, expecting the stored revision to be
     * [expectedRevision]. Returns the header actually stored, or null when the stored revision
     * differs and nothing was written.
     */
    suspend fun putProject(uid: String, header: RemoteProjectHeader, bundle: ProjectBundle,
                           expectedRevision: Long): RemoteProjectHeader?

    suspend fun listFiles(uid: String, cloudId: String): List<RemoteFile>
    /**
     * The whole file content is returned as one in-memory array.
     */
    suspend fun getFile(uid: String, cloudId: String, fileId: String): ByteArray
    suspend fun putFile(uid: String, cloudId: String, file: RemoteFile, bytes: ByteArray)

    /** Whether binary file content is synced; true unless an implementation overrides it. */
    val filesEnabled: Boolean get() = true
}
