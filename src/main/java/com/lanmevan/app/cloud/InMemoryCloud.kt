/*
 * Keeps accounts, the signed-in user and every stored record in plain maps that tests can seed and
 * inspect directly. Every suspend call first passes through net(), so setting offline makes each
 * of them throw IOException. filesBroken only affects listFiles. Stored records are keyed by
 * slash-joined paths that begin with the uid, and the list calls filter on that prefix to scope
 * results to one user.
 */
package com.lanmevan.app.cloud

import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Deterministic, in-memory implementation of both cloud seams for unit tests.
 *  File storage can be broken and the whole "network" can drop, so offline
 *  paths are testable. */
class InMemoryCloud(override val filesEnabled: Boolean = true) : CloudStore, CloudAuth {

    override val configured = true

    private val _user = MutableStateFlow<CloudUser?>(null)
    override val user: StateFlow<CloudUser?> = _user

    private val accounts = HashMap<String, Pair<String, String>>() // email -> (password, uid)
    val resetRequests = ArrayList<String>()
    var filesBroken = false   // simulate a storage bucket that isn't provisioned
    var offline = false       // simulate a network outage for every call

    private fun net() { if (offline) throw IOException("offline") }

    override suspend fun signUp(email: String, password: String) {
        net()
        // A duplicate email throws IllegalArgumentException carrying a message that tests can
        // assert on.
        require(email !in accounts) { "That email is already registered." }
        val uid = "uid-" + CloudCodec.docId(email).take(8)
        accounts[email] = password to uid
        // Signing up also signs in, so the new account becomes the current user; net() runs a
        // second time here.
        signIn(email, password)
    }

    override suspend fun signIn(email: String, password: String) {
        net()
        val account = accounts[email]
        // An unknown email and a wrong password fail with the same message.
        require(account != null && account.first == password) { "Wrong email or password." }
        _user.value = CloudUser(account.second, email, null)
    }

    override suspend fun sendPasswordReset(email: String) {
        net()
        resetRequests += email
    }

    override suspend fun signInWithGoogle(idToken: String) {
        net()
        _user.value = CloudUser("uid-g-$idToken", "$idToken@gmail.com", idToken)
    }

    override fun signOut() {
        // There is no net() check, so signing out still works while offline.
        _user.value = null
    }

    /** Test helper: sign in as a specific account. */
    fun useAccount(u: CloudUser) {
        _user.value = u
    }

    // projects: uid/cloudId -> (header, bundle)
    val projects = HashMap<String, Pair<RemoteProjectHeader, ProjectBundle>>()
    // files: uid/cloudId/fileId -> (remote file, bytes)
    val files = HashMap<String, Pair<RemoteFile, ByteArray>>()
    val users = HashMap<String, Map<String, Any?>>()
    val settings = HashMap<String, Map<String, Any?>>()
    val crs = HashMap<String, Map<String, Any?>>()

    /**
     * Joins the parts with '/', for example key("u1", "p1", "f1") gives "u1/p1/f1". The prefix
     * filters in the list methods depend on this shape.
     */
    private fun key(vararg parts: String) = parts.joinToString("/")

    override suspend fun putUser(uid: String, doc: Map<String, Any?>) {
        net(); users[uid] = doc
    }

    override suspend fun getSettings(uid: String): Map<String, Any?>? { net(); return settings[uid] }
    override suspend fun putSettings(uid: String, doc: Map<String, Any?>) {
        net(); settings[uid] = doc
    }

    override suspend fun getCrs(uid: String, crsId: String): Map<String, Any?>? {
        net(); return crs[key(uid, crsId)]
    }
    override suspend fun putCrs(uid: String, crsId: String, doc: Map<String, Any?>) {
        net(); crs[key(uid, crsId)] = doc
    }
    override suspend fun listCrs(uid: String): Map<String, Map<String, Any?>> {
        net()
        // Strips the uid prefix so callers get bare ids; for example "u1/wgs" becomes "wgs".
        return crs.filterKeys { it.startsWith("$uid/") }
            .mapKeys { it.key.substringAfter('/') }
    }

    override suspend fun listProjects(uid: String): List<RemoteProjectHeader> {
        net()
        return projects.filterKeys { it.startsWith("$uid/") }.values.map { it.first }
    }

    override suspend fun getProject(
        uid: String, cloudId: String,
    ): Pair<RemoteProjectHeader, ProjectBundle>? {
        net()
        return projects[key(uid, cloudId)]
    }

    override suspend fun putProject(
        uid: String, header: RemoteProjectHeader, bundle: ProjectBundle, expectedRevision: Long,
    ): RemoteProjectHeader? {
        net()
        // A project that isn't stored yet counts as revision 0. With stored revision 3, passing
        // expected 3 stores and returns revision 4, while passing expected 2 returns null and
        // leaves the project unchanged.
        val currentRevision = projects[key(uid, header.cloudId)]?.first?.revision ?: 0L
        if (currentRevision != expectedRevision) return null
        // Stamp the new revision on both the stored and returned header (revision+1).
        val stored = header.copy(revision = currentRevision + 1L)
        projects[key(uid, header.cloudId)] = stored to bundle
        return stored
    }

    override suspend fun listFiles(uid: String, cloudId: String): List<RemoteFile> {
        net()
        // Only listing checks filesBroken; putFile and getFile keep working.
        if (filesBroken) error("storage bucket not found")
        return files.filterKeys { it.startsWith("$uid/$cloudId/") }.values.map { it.first }
    }

    override suspend fun putFile(uid: String, cloudId: String, file: RemoteFile, bytes: ByteArray) {
        net()
        files[key(uid, cloudId, file.fileId)] = file to bytes
    }

    override suspend fun getFile(uid: String, cloudId: String, fileId: String): ByteArray {
        net()
        // getValue throws NoSuchElementException for an unknown file instead of returning null.
        return files.getValue(key(uid, cloudId, fileId)).second
    }
}
