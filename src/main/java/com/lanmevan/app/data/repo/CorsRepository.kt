/*
 * Keeps NTRIP caster profiles in the database and decides which of them the current account may
 * see through a ledger entry per id, which holds owner, deleted flag, revision and base hash.
 * Every public operation takes the mutex and calls rows() first. That call adds ledger entries for
 * unknown rows and refreshes the cache that hasPassword reads. save, markUsed and delete change
 * rows and ledger locally. snapshot, acknowledged and applyRemote exchange hashed metadata
 * documents with the cloud, creating a conflict copy when local edits and remote edits diverge.
 * Encrypted passwords never enter those documents.
 */
package com.lanmevan.app.data.repo

import com.lanmevan.app.cloud.CloudAuth
import com.lanmevan.app.cloud.CloudCodec
import com.lanmevan.app.data.db.CorsProfileEntity
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.ntrip.CorsProfile
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CorsRepository(
    db: SurveyDatabase,
    private val secrets: SecretStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ledger: CorsLedger = CorsLedger(),
    private val auth: CloudAuth? = null
) {
    private val dao = db.corsProfiles()
    private val mutex = Mutex()
    // Starts with a warning when the ledger is unreadable; applyRemote later replaces it with
    // conflict or change messages.
    val notice = MutableStateFlow(if (ledger.available) "" else "CORS ownership metadata is unreadable. Profiles are hidden; restore a device backup.")
    // Null when there is no auth or no signed-in user, which then matches only ownerless links.
    private fun uid() = auth?.user?.value?.uid

    private suspend fun rows(): List<CorsProfileEntity> {
        if (!ledger.available) return emptyList()
        val rows = dao.observeAll().first()
        var changed = false
        // Rows missing from the ledger get an ownerless link dated by their creation time, so a
        // signed-out user sees them until snapshot claims them; the ledger is written only if such
        // a link was added.
        rows.forEach { if (it.id !in ledger.links) { ledger.links[it.id] = CorsLedger.Link(owner = null, modifiedAt = it.createdAt); changed = true } }
        if (changed) ledger.persist(); stored = rows.associateBy { it.id }; return rows
    }
    // The rows as last read, so hasPassword can answer without a query.
    @Volatile private var stored: Map<Long, CorsProfileEntity> = emptyMap()
    fun isVisible(id: Long) = ledger.available && ledger.links[id]?.let { !it.deleted && it.owner == uid() } == true
    /** True when the visible profile keeps an encrypted password on this device. */
    fun hasPassword(id: Long) = isVisible(id) && stored[id]?.passwordEnc?.isNotBlank() == true
    // Recomputes whenever rows, the user or the ledger emit; the emitted values are ignored and
    // rows are re-read under the mutex.
    fun observeAll(): Flow<List<CorsProfileEntity>> = combine(dao.observeAll(), auth?.user ?: MutableStateFlow(null), ledger.changed) { _, _, _ ->
        mutex.withLock { rows().filter { isVisible(it.id) } }
    }

    // Hidden or deleted ids yield null rather than an error.
    suspend fun get(id: Long) = mutex.withLock { rows(); if (isVisible(id)) dao.get(id) else null }
    suspend fun connectable(id: Long) = get(id)?.let { toConnectable(it) }
    fun toConnectable(e: CorsProfileEntity) = CorsProfile(e.host, e.port, e.mountpoint, e.username, secrets.decrypt(e.passwordEnc), e.sendGga, name = e.name)

    suspend fun save(
        id: Long, name: String, host: String, port: Int,
        mountpoint: String, username: String, plainPassword: String?,
        sendGga: Boolean, autoConnect: Boolean
    ): Long = mutex.withLock {
        if (name.isBlank() || host.isBlank() || mountpoint.isBlank()) throw RepositoryException("Enter profile name, caster host and mountpoint")
        // Lengths are checked after trimming.
        if (name.trim().length > 256 || host.trim().length > 253 || mountpoint.trim().length > 1024 || username.trim().length > 1024) throw RepositoryException("CORS profile details exceed the supported field lengths")
        if (port !in 1..65535) throw RepositoryException("Port must be between 1 and 65535")
        // An id of 0 means a new profile; any other id must be visible to the current account.
        val all = rows(); if (id != 0L && !isVisible(id)) throw RepositoryException("That profile belongs to another account or was deleted")
        val existing = if (id != 0L) dao.get(id) ?: throw RepositoryException("Profile no longer exists") else null
        val saveId = id.takeIf { id != 0L } ?: nextId(all)
        // An existing link keeps its owner and sync fields; a new one is owned by the current uid.
        val link = ledger.links[saveId] ?: CorsLedger.Link(owner = uid())
        // The ledger entry is persisted before the row is written.
        ledger.links[saveId] = link.copy(modifiedAt = clock()); ledger.persist()
        // A null password keeps the stored encrypted one, or stays empty for a new profile;
        // leading slashes are removed from the mountpoint.
        val entity = CorsProfileEntity(
            id = saveId, name = name.trim(), host = host.trim(),
            port = port, mountpoint = mountpoint.trim().trimStart('/'),
            username = username.trim(),
            passwordEnc = plainPassword?.let { secrets.encrypt(it) } ?: existing?.passwordEnc ?: "",
            sendGga = sendGga, autoConnect = autoConnect,
            lastUsedAt = existing?.lastUsedAt,
            createdAt = existing?.createdAt ?: clock()
        )
        if (existing == null) dao.insert(entity) else dao.update(entity)
        saveId
    }

    // Hidden ids are ignored silently; lastUsedAt is not part of the synced metadata, so this does
    // not change the hash.
    suspend fun markUsed(id: Long) { mutex.withLock { rows(); if (isVisible(id)) dao.get(id)?.let { dao.update(it.copy(lastUsedAt = clock())) } } }

    suspend fun delete(id: Long) {
        mutex.withLock {
            rows(); if (!isVisible(id)) throw RepositoryException("Profile unavailable for this account")
            // The link is kept and flagged deleted so snapshot can still send a deletion; getValue
            // cannot throw here because isVisible required the link.
            ledger.links[id] = ledger.links.getValue(id).copy(deleted = true, modifiedAt = clock()); ledger.persist(); dao.delete(id)
        }
    }
    suspend fun count() = mutex.withLock { rows().count { isVisible(it.id) } }
    // Takes the highest id among rows and ledger keys, so ids of deleted profiles are not reused:
    // rows up to 4 and a deleted link 7 give 8.
    private fun nextId(all: List<CorsProfileEntity>) = maxOf(all.maxOfOrNull { it.id } ?: 0L, ledger.links.keys.maxOrNull() ?: 0L) + 1

    // Carries the hash of exactly the document sent, so acknowledged can record it as the new
    // baseline.
    data class Pending(val id: Long, val link: CorsLedger.Link, val doc: Map<String, Any?>, val hash: String)

    suspend fun snapshot(account: String): List<Pending> = mutex.withLock {
        if (uid() != account) return emptyList(); val all = rows()
        /**
         * Ownerless links are claimed by the signed-in account before collecting its entries.
         */
        ledger.links.replaceAll { _, l -> if (l.owner == null) l.copy(owner = account) else l }; ledger.persist()
        return ledger.links.filter { it.value.owner == account }.mapNotNull { (id, link) ->
            val entity = all.firstOrNull { it.id == id }
            // A live link whose row has gone is left out of the upload.
            if (!link.deleted && entity == null) null
            else {
                val doc = if (link.deleted) mapOf("deleted" to true) else metadata(entity!!)
                Pending(id, link, doc, hash(doc))
            }
        }
    }
    // Stores the accepted revision and sent hash only if the account is still signed in and still
    // owns the link.
    suspend fun acknowledged(account: String, pending: Pending, revision: Long) { mutex.withLock { if (uid() == account) ledger.links[pending.id]?.takeIf { it.owner == account }?.let { ledger.links[pending.id] = it.copy(revision = revision, baseHash = pending.hash); ledger.persist() } } }

    suspend fun applyRemote(account: String, cloudId: String, doc: Map<String, Any?>) {
        mutex.withLock {
            if (uid() != account) return
            val all = rows()
            val existing = ledger.links.entries.firstOrNull { it.value.owner == account && it.value.cloudId == cloudId }
            // A document whose cloudId is unknown for this account gets a fresh local id.
            val localId = existing?.key ?: nextId(all); val linkBefore = existing?.value
            val local = all.find { it.id == localId }; val rev = (doc["revision"] as Number).toLong()
            // Stale or repeated documents are dropped: stored revision 5 and incoming 5 returns
            // here.
            linkBefore?.let { if (rev <= it.revision) return }
            val d = content(doc)
            val baseline = linkBefore?.let { link -> if (link.deleted) mapOf("deleted" to true) else local?.let { metadata(it) } }
            // Local edits since the last sync that differ from the incoming version: keep them as a separate copy
            if (linkBefore != null && baseline != null && hash(baseline) != linkBefore.baseHash && hash(baseline) != hash(d) && local != null && !linkBefore.deleted) {
                // A local edit exists when the current metadata hash differs from the stored
                // baseline and also from the incoming content. The copy's cloudId is a name-based
                // UUID of cloudId, revision and baseline hash, so replaying the same document
                // finds the same copy instead of inserting another.
                val copyCloudId = UUID.nameUUIDFromBytes("$cloudId:$rev:${hash(baseline)}".toByteArray()).toString(); val copyId = ledger.links.entries.firstOrNull { it.value.cloudId == copyCloudId && it.value.owner == account }?.key ?: nextId(all)
                if (dao.get(copyId) == null) {
                    ledger.links[copyId] = CorsLedger.Link(copyCloudId, account, modifiedAt = clock()); ledger.persist()
                    // The name is cut to 240 characters so the 16-character suffix stays within
                    // the 256 limit that save enforces.
                    dao.insert(local.copy(id = copyId, name = local.name.take(240) + " (conflict copy)", lastUsedAt = null))
                }
                notice.value = "CORS conflict: both versions preserved. Review the conflict copy. Active connection keeps its original settings until disconnected."
            }
            val deleted = d["deleted"] == true
            if (linkBefore == null) { ledger.links[localId] = CorsLedger.Link(cloudId, account); ledger.persist() }
            if (deleted) dao.delete(localId)
            else {
                val decoded = decode(localId, d)
                // The encrypted password is kept only when host, port, username and mountpoint are
                // unchanged; otherwise it is cleared.
                val reuse = local != null && local.host == decoded.host && local.port == decoded.port && local.username == decoded.username && local.mountpoint == decoded.mountpoint
                val updated = decoded.copy(passwordEnc = if (reuse) local!!.passwordEnc else "", lastUsedAt = local?.lastUsedAt)
                if (local == null) dao.insert(updated) else dao.update(updated)
            }
            // The baseline becomes the hash of the applied content, so the next snapshot sees no
            // local edit.
            ledger.links[localId] = CorsLedger.Link(cloudId, account, rev, hash(d), deleted, (doc["updatedAt"] as? Number)?.toLong() ?: clock()); ledger.persist()
            // A conflict message set by this or an earlier call is not overwritten.
            if (local != null && !notice.value.startsWith("CORS conflict")) notice.value = "CORS profile changed on another device. An active connection keeps its original settings; reconnect to apply changes."
        }
    }

    companion object {
        /**
         * Only these fields are synced and hashed; id, passwordEnc and lastUsedAt stay local.
         */
        val keys = setOf("name", "host", "port", "mountpoint", "username", "sendGga", "autoConnect", "createdAt", "deleted")
        fun metadata(e: CorsProfileEntity): Map<String, Any> = mapOf("name" to e.name, "host" to e.host, "port" to e.port, "mountpoint" to e.mountpoint, "username" to e.username, "sendGga" to e.sendGga, "autoConnect" to e.autoConnect, "createdAt" to e.createdAt, "deleted" to false)
        fun content(doc: Map<String, Any?>) = if (doc["deleted"] == true) mapOf("deleted" to true) else doc.filterKeys { it in keys }
        /**
         * Hashes content(doc), so revision, updatedAt and other extra fields do not affect the
         * result.
         */
        fun hash(doc: Map<String, Any?>): String = CloudCodec.hash(CloudCodec.canonical(content(doc)))
        /**
         * Throws when a field is missing or has an unexpected type.
         */
        private fun decode(id: Long, d: Map<String, Any?>) = CorsProfileEntity(id, d["name"] as String, d["host"] as String, (d["port"] as Number).toInt(), d["mountpoint"] as String, d["username"] as String, sendGga = d["sendGga"] as Boolean, autoConnect = d["autoConnect"] as Boolean, createdAt = (d["createdAt"] as Number).toLong())
    }
}
