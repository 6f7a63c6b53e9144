package com.lanmevan.app.cloud

import com.lanmevan.app.data.db.AppSettingsEntity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Account-based cloud sync of settings, coordinate systems, projects and project files.
 *
 *  - Each linked project remembers the content hash and cloud revision it last synced to. A change
 *    on only one side is applied to the other; a change on BOTH sides becomes a [SyncConflict] the
 *    user resolves (keep this phone / keep cloud).
 *  - Before a project is uploaded, its coordinate system is mapped to (or creates) a cloud
 *    coordinate system, so the cloud project points at a cloud CRS.
 *  - Settings and coordinate systems compare content hashes against the remembered baseline.
 *  - On failure, locally changed projects are queued as pending; [start] retries with backoff.
 *
 * Sync state is persisted to a JSON file, so a relaunch continues from the last sync.
 */
class SyncEngine(
    private val auth: CloudAuth,
    private val store: CloudStore,
    private val local: LocalProjects,
    private val stateFile: File,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // ---- persisted state -------------------------------------------------------------------

    data class CrsLink(val localId: Long, val cloudId: String, var syncedHash: String)
    data class Pending(val localId: Long, var attempts: Int, var lastError: String?)

    /** A project linked to a cloud copy, with the baseline it last synced to. */
    data class ProjectLink(
        val localId: Long,
        val cloudId: String,
        var syncedRevision: Long,
        var syncedHash: String,
        var conflict: Boolean = false
    )

    data class Account(
        val uid: String,
        val projects: MutableList<ProjectLink> = mutableListOf(),
        val crs: MutableList<CrsLink> = mutableListOf(),
        var settingsHash: String? = null,
        val pending: MutableList<Pending> = mutableListOf(),
        val files: MutableList<String> = mutableListOf(),
        var lastSyncAt: Long? = null
    )

    data class Persisted(
        val deviceId: String = UUID.randomUUID().toString(),
        val accounts: MutableList<Account> = mutableListOf()
    )

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private val mutex = Mutex()
    // Must stay below gson: property initializers run in order, and load() reads gson.
    private var saved: Persisted = load()

    private val _status = MutableStateFlow(initialStatus())
    val status: StateFlow<SyncStatus> = _status

    val deviceId: String get() = saved.deviceId

    // A missing, unreadable or malformed state file, or an empty one (null from Gson), starts
    // fresh with a new deviceId and no links.
    private fun load(): Persisted =
        try { gson.fromJson(stateFile.readText(), Persisted::class.java) ?: Persisted() }
        catch (_: Throwable) { Persisted() }

    private fun persist() {
        stateFile.parentFile?.mkdirs()
        // Written to a temporary file first and then moved over the state file, so an interrupted
        // write never leaves a truncated state file behind.
        val tmp = File(stateFile.path + ".tmp")
        tmp.writeText(gson.toJson(saved))
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun account(uid: String): Account =
        saved.accounts.firstOrNull { it.uid == uid }
            ?: Account(uid).also { saved.accounts.add(it) }

    private fun initialStatus(): SyncStatus = when {
        !auth.configured -> SyncStatus(SyncStatus.State.NOT_CONFIGURED, "Cloud not configured in this build.")
        auth.user.value == null -> SyncStatus(SyncStatus.State.SIGNED_OUT, "Not signed in. Everything is kept on this phone.")
        else -> SyncStatus(SyncStatus.State.IDLE, "", null, 0, emptyList(), if (!store.filesEnabled) FILES_OFF else null)
    }

    /** Shown when cloud file storage is not available in this build. */
    companion object {
        const val FILES_OFF = "Project files (PDFs, attachments) stay on this phone: cloud file " +
            "storage requires Firebase Storage to be configured. Projects, coordinate systems, " +
            "points and settings sync normally."
    }

    // ---- the sync run ----------------------------------------------------------------------

    private fun publish(s: SyncStatus): SyncStatus { _status.value = s; return s }

    // One run at a time: the scheduler and conflict resolution share this lock.
    suspend fun syncNow(): SyncStatus = mutex.withLock { runSync() }

    private suspend fun runSync(): SyncStatus {
        if (!auth.configured) return publish(SyncStatus(SyncStatus.State.NOT_CONFIGURED, "Cloud not configured in this build."))
        val user = auth.user.value
            ?: return publish(SyncStatus(SyncStatus.State.SIGNED_OUT, "Not signed in. Everything is kept on this phone."))
        val acc = account(user.uid)
        // copy keeps the previous lastSyncAt, conflicts and warning while syncing.
        publish(_status.value.copy(state = SyncStatus.State.SYNCING, message = "Syncing…"))

        val filesWarning: String?
        try {
            // Account identity doc.
            store.putUser(user.uid, mapOf(
                "email" to user.email, "displayName" to user.displayName,
                "app" to "GEO3NEX", "lastSyncAt" to clock(), "lastDevice" to deviceId))

            // 1) Settings.
            syncSettings(user.uid, acc)
            // 2) Coordinate systems.
            syncCoordinateSystems(user.uid, acc)
            // 3) Projects (create / update / download / conflict).
            syncProjects(user.uid, acc)
            // 4) Project files (skipped when file storage is off; failures don't fail the sync).
            if (!store.filesEnabled) filesWarning = FILES_OFF
            else filesWarning = runCatching { syncFiles(user.uid, acc) }
                .exceptionOrNull()?.let { "Project files did not sync: ${it.message}. Project data synced normally." }

            // Pending and lastSyncAt change only after every step above succeeded.
            acc.pending.clear()
            acc.lastSyncAt = clock()
            persist()

            val conflicts = conflictsOf(user.uid, acc)
            return if (conflicts.isEmpty())
                publish(SyncStatus(SyncStatus.State.IDLE, "Up to date.", acc.lastSyncAt, 0, emptyList(), filesWarning))
            else publish(SyncStatus(SyncStatus.State.CONFLICT,
                "${conflicts.size} project(s) changed on this phone and in the cloud. Choose which copy to keep.",
                acc.lastSyncAt, 0, conflicts, filesWarning))
        } catch (e: Exception) {
            return handleFailure(acc, e)
        }
    }

    private suspend fun allLocalIds(): List<Long> = local.projectIds()

    /** Anything local that has changed since its last sync is a queued offline write. */
    private suspend fun handleFailure(acc: Account, e: Exception): SyncStatus {
        // Re-evaluate every project; changed-since-last-sync items become pending writes.
        runCatching {
            // Wrapped in runCatching so a local read error here still reaches persist and publish.
            for (id in allLocalIds()) {
                val bundle = local.bundle(id) ?: continue
                val hash = bundle.contentHash() ?: continue
                val link = acc.projects.firstOrNull { it.localId == id }
                if (link != null && link.syncedHash == hash) continue
                val pending = acc.pending.firstOrNull { it.localId == id }
                // First failure records attempts = 1; later failures on the same project increment
                // it.
                if (pending == null) acc.pending += Pending(id, 1, e.message)
                else pending.apply { attempts++; lastError = e.message }
            }
        }
        persist()
        // Offline means IOException, an exception class named with "Unavailable", or a message
        // containing "offline" in any case; anything else is ERROR.
        val offline = e is IOException ||
            e.javaClass.name.contains("Unavailable") || e.message?.contains("offline", true) == true
        return publish(SyncStatus(
            if (offline) SyncStatus.State.OFFLINE else SyncStatus.State.ERROR,
            if (offline) "Offline. Changes are kept on this phone and will upload when online."
            else "Sync failed: ${e.message}. Will retry.",
            acc.lastSyncAt, acc.pending.size, _status.value.conflicts,
            if (!store.filesEnabled) FILES_OFF else null))
    }

    // ---- settings --------------------------------------------------------------------------

    private suspend fun syncSettings(uid: String, acc: Account) {
        val localSettings = local.appSettings() ?: AppSettingsEntity()
        val localMap = CloudCodec.appSettings(localSettings)
        val localHash = CloudCodec.hash(CloudCodec.canonical(localMap))
        val remote = store.getSettings(uid)
        if (remote == null) {
            store.putSettings(uid, localMap); acc.settingsHash = localHash
        } else {
            val remoteHash = CloudCodec.hash(CloudCodec.canonical(remote))
            when {
                remoteHash == localHash -> acc.settingsHash = localHash
                // Never synced (null baseline) with differing content: the cloud copy wins.
                acc.settingsHash == null || localHash == acc.settingsHash -> {
                    // Only the cloud changed (local untouched) → pull the cloud copy down.
                    local.applyAppSettings(remote); acc.settingsHash = remoteHash
                }
                // When both sides changed, no branch matches: nothing is written and the baseline
                // stays.
                remoteHash == acc.settingsHash -> {
                    // Only local changed → push.
                    store.putSettings(uid, localMap); acc.settingsHash = localHash
                }
            }
        }
    }

    // ---- coordinate systems ----------------------------------------------------------------

    private suspend fun syncCoordinateSystems(uid: String, acc: Account) {
        val remoteAll = store.listCrs(uid)
        // Local-driven (covers new + edited). A local CRS with no link gets its own cloud copy.
        for (crs in local.crsList()) {
            val map = CloudCodec.crs(crs)
            val hash = CloudCodec.hash(CloudCodec.canonical(map))
            val link = acc.crs.firstOrNull { it.localId == crs.id }
            if (link == null) {
                val cloudId = UUID.randomUUID().toString()
                store.putCrs(uid, cloudId, map)
                acc.crs += CrsLink(crs.id, cloudId, hash)
            } else {
                val remote = remoteAll[link.cloudId]
                // The link exists but the cloud doc is gone: recreate it under the same cloud id.
                if (remote == null) { store.putCrs(uid, link.cloudId, map); link.syncedHash = hash }
                else {
                    val rHash = CloudCodec.hash(CloudCodec.canonical(remote))
                    // As with settings, when both hashes differ from the baseline neither side is
                    // touched.
                    when {
                        rHash == hash -> link.syncedHash = hash
                        hash == link.syncedHash -> { // only cloud changed → pull
                            local.updateCrs(crs.id, remote); link.syncedHash = rHash }
                        rHash == link.syncedHash -> { // only local changed → push
                            store.putCrs(uid, link.cloudId, map); link.syncedHash = hash }
                    }
                }
            }
        }
        // Pull down cloud-only CRS (created on another device).
        for ((cloudId, doc) in remoteAll) {
            // Runs after the local loop, so CRS just created above are already linked and not
            // pulled back.
            if (acc.crs.none { it.cloudId == cloudId })
                acc.crs += CrsLink(local.insertCrs(doc), cloudId, CloudCodec.hash(CloudCodec.canonical(doc)))
        }
    }

    /** Local id of the coordinate system linked to [cloudId], inserting and linking it if needed. */
    private suspend fun localCrsFor(uid: String, acc: Account, cloudId: String, doc: Map<String, Any?>): Long {
        acc.crs.firstOrNull { it.cloudId == cloudId }?.let { return it.localId }
        val remote = store.getCrs(uid, cloudId) ?: doc
        val newId = local.insertCrs(remote)
        acc.crs += CrsLink(newId, cloudId, CloudCodec.hash(CloudCodec.canonical(remote)))
        return newId
    }

    // ---- projects (cloud format + revision conflicts) -------------------------------------

    private suspend fun syncProjects(uid: String, acc: Account) {
        val remote = store.listProjects(uid).associateBy { it.cloudId }
        val knownLocal = allLocalIds()

        for (localId in knownLocal) {
            val bundle = local.bundle(localId) ?: continue
            val localHash = bundle.contentHash()
            val link = acc.projects.firstOrNull { it.localId == localId }
            if (link == null) {
                // Unlinked projects get a new cloud id and expected revision 0.
                upload(uid, acc, localId, bundle, UUID.randomUUID().toString(), expectedRevision = 0)
                continue
            }
            val header = remote[link.cloudId]
            val localChanged = localHash != link.syncedHash
            // A missing cloud copy is not "cloud changed"; it is re-uploaded at revision 0 below.
            val cloudChanged = header != null && header.revision != link.syncedRevision
            when {
                header == null -> upload(uid, acc, localId, bundle, link.cloudId, expectedRevision = 0)
                !localChanged && !cloudChanged -> link.conflict = false
                localChanged && !cloudChanged -> {
                    // Push local edits up; a rejected write marks the project as conflicted.
                    if (upload(uid, acc, localId, bundle, link.cloudId, link.syncedRevision) == null)
                        link.conflict = true
                }
                !localChanged && cloudChanged -> download(uid, acc, link.cloudId, localId)
                else -> link.conflict = true      // both changed → hold until the user chooses
            }
        }
        // remote was listed before any upload, so only cloud projects with no link at all are
        // created locally.
        for (header in remote.values) {
            if (acc.projects.none { it.cloudId == header.cloudId })
                download(uid, acc, header.cloudId, null)   // cloud-only → create locally
        }
    }

    /** Upload a bundle against the expected cloud revision. Returns null if the store rejects the write. */
    private suspend fun upload(
        uid: String, acc: Account, localId: Long, bundle: ProjectBundle,
        cloudId: String, expectedRevision: Long
    ): RemoteProjectHeader? {
        // Map (or create) the cloud coordinate system this project references, so the cloud
        // project always points at a cloud CRS.
        val crsLocalId = local.projectCrsId(localId)
        // If the project has no CRS, a linked CRS with the same content is reused; otherwise, or
        // if its CRS is not linked, a new cloud CRS is made from the bundle's copy and linked (to
        // a local copy of it when the project has no local CRS).
        val crsCloudId = crsLocalId?.let { lid -> acc.crs.firstOrNull { it.localId == lid }?.cloudId }
            ?: run {
                val h = CloudCodec.hash(CloudCodec.canonical(bundle.coordinateSystem))
                if (crsLocalId == null) acc.crs.firstOrNull { it.syncedHash == h }?.let { return@run it.cloudId }
                val c = UUID.randomUUID().toString()
                store.putCrs(uid, c, bundle.coordinateSystem)
                acc.crs += CrsLink(crsLocalId ?: local.insertCrs(bundle.coordinateSystem), c, h)
                c
            }

        val header = RemoteProjectHeader(
            cloudId = cloudId,
            name = (bundle.project["name"] as? String).orEmpty(),
            revision = expectedRevision + 1,
            updatedAt = clock(), updatedByDevice = deviceId,
            crsCloudId = crsCloudId)
        // The link changes only on an accepted write, and takes the revision the store returned.
        val written = store.putProject(uid, header, bundle, expectedRevision) ?: return null

        // Keeps exactly one link per local project.
        acc.projects.removeAll { it.localId == localId }
        acc.projects += ProjectLink(localId, cloudId, written.revision, bundle.contentHash()!!, conflict = false)
        return written
    }

    /** Pull a cloud copy into local. Linked (overwrite in place) or new (create). */
    private suspend fun download(uid: String, acc: Account, cloudId: String, localId: Long?) {
        val (header, bundle) = store.getProject(uid, cloudId) ?: return
        val crsLocalId = localCrsFor(uid, acc, header.crsCloudId, bundle.coordinateSystem)
        val resultId = local.write(localId, bundle, crsLocalId)
        acc.projects.removeAll { it.cloudId == cloudId }
        // The baseline is the hash of what local storage now returns, so the next run compares
        // like with like; the cloud bundle's hash is used if the read fails.
        val savedHash = local.bundle(resultId)?.contentHash() ?: bundle.contentHash()!!
        acc.projects += ProjectLink(resultId, cloudId, header.revision, savedHash, conflict = false)
    }

    private suspend fun conflictsOf(uid: String, acc: Account): List<SyncConflict> {
        val conflicted = acc.projects.filter { it.conflict }
        // Skips the extra project listing when nothing is conflicted.
        if (conflicted.isEmpty()) return emptyList()
        val remote = store.listProjects(uid).associateBy { it.cloudId }
        return conflicted.mapNotNull { link ->
            val r = remote[link.cloudId] ?: return@mapNotNull null
            val localBundle = local.bundle(link.localId)
            SyncConflict(link.localId, localBundle?.project?.get("name") as? String ?: r.name,
                r.revision, r.updatedByDevice, r.updatedAt)
        }
    }

    // ---- conflict resolution ---------------------------------------------------------------

    /** Explicitly keep THIS phone's copy for a conflicted project, then re-sync. */
    suspend fun keepThisPhone(localProjectId: Long): SyncStatus {
        mutex.withLock {
            val user = auth.user.value ?: return@withLock
            val acc = account(user.uid)
            val link = acc.projects.firstOrNull { it.localId == localProjectId } ?: return@withLock
            val cur = store.listProjects(user.uid).firstOrNull { it.cloudId == link.cloudId }
            val bundle = local.bundle(localProjectId) ?: return@withLock
            // Expects the cloud's current revision, so the write replaces whatever is there now; 0
            // when the cloud copy is gone.
            upload(user.uid, acc, localProjectId, bundle, link.cloudId, cur?.revision ?: 0)
            persist()
        }
        // syncNow takes the mutex again, so it runs after the lock above is released; Mutex is not
        // reentrant and nesting would suspend forever.
        return syncNow()
    }

    /** Explicitly keep the CLOUD copy for a conflicted project, then re-sync. */
    suspend fun keepCloud(localProjectId: Long): SyncStatus {
        mutex.withLock {
            val user = auth.user.value ?: return@withLock
            val acc = account(user.uid)
            val link = acc.projects.firstOrNull { it.localId == localProjectId }
            // download replaces the link, which also clears its conflict flag.
            if (link != null) { download(user.uid, acc, link.cloudId, localProjectId); persist() }
        }
        return syncNow()
    }

    // ---- project files (best effort) -------------------------------------------------------

    private suspend fun syncFiles(uid: String, acc: Account) {
        for (link in acc.projects) {
            val dir = local.filesDir(link.localId)
            val remote = store.listFiles(uid, link.cloudId)
            // A missing folder gives null here and is treated as having no files.
            val localFiles = dir.listFiles()?.filter { it.isFile }.orEmpty()

            // Upload local files the cloud doesn't have (by name + hash).
            for (lf in localFiles) {
                val bytes = lf.readBytes()
                // ISO-8859-1 maps each byte to exactly one char, so the string carries the raw
                // bytes one-to-one and the hash matches the file content.
                val sha = CloudCodec.hash(String(bytes, Charsets.ISO_8859_1))
                if (remote.none { it.name == lf.name && it.sha256 == sha }) {
                    // The id comes from name plus hash, so identical content under the same name
                    // always gets the same id.
                    val fid = CloudCodec.docId(lf.name + sha)
                    store.putFile(uid, link.cloudId, RemoteFile(fid, lf.name, bytes.size.toLong(), sha, lf.lastModified()), bytes)
                    markFileSynced(acc, link.cloudId, fid)
                }
            }
            // Download cloud files this phone doesn't have; a differing local file with the same
            // name is kept and the cloud copy is saved beside it as "(cloud)".
            for (cf in remote) {
                val existing = localFiles.firstOrNull { it.name == cf.name }
                val samePresent = existing != null &&
                    CloudCodec.hash(String(existing.readBytes(), Charsets.ISO_8859_1)) == cf.sha256
                // The same content already present under any local name counts as present, so
                // renamed files are not downloaded again.
                val samePresentElsewhere = localFiles.any { CloudCodec.hash(String(it.readBytes(), Charsets.ISO_8859_1)) == cf.sha256 }
                if (samePresent || samePresentElsewhere) { markFileSynced(acc, link.cloudId, cf.fileId); continue }
                // A version this phone already had, whose local file has since been edited, is not
                // fetched again beside it.
                if (existing != null && "${link.cloudId}/${cf.fileId}" in acc.files) continue
                // A clash is saved beside the local file, e.g. "plan.pdf" → "plan (cloud).pdf",
                // and "notes" with no dot → "notes (cloud)".
                val target = if (existing == null) File(dir, cf.name)
                    else File(dir, cf.name.substringBeforeLast('.') + " (cloud)" +
                        cf.name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" })
                // Cloud file names are not trusted as paths; a name holding ".." or a separator
                // that resolves outside the project folder is skipped instead of written.
                if (!isInsideDir(dir, target)) continue
                // An existing target is never overwritten, so an earlier "(cloud)" copy stays as
                // it is.
                if (!target.exists()) target.writeBytes(store.getFile(uid, link.cloudId, cf.fileId))
            }
        }
    }

    /** Remembers that this phone has held the cloud file [fileId] of project [projectCloudId]. */
    private fun markFileSynced(acc: Account, projectCloudId: String, fileId: String) {
        val key = "$projectCloudId/$fileId"
        if (key !in acc.files) acc.files += key
    }

    /** True when [target] resolves to an entry directly or indirectly below [dir]. */
    private fun isInsideDir(dir: File, target: File): Boolean {
        val base = dir.canonicalFile.toPath()
        val resolved = target.canonicalFile.toPath()
        // Canonical paths resolve "..", "." and symlinks first. Path.startsWith compares whole
        // name elements, so ".../files2/x" is not inside ".../files". The folder itself is
        // excluded.
        return resolved != base && resolved.startsWith(base)
    }

    // ---- background scheduler --------------------------------------------------------------

    /**
     * Forever re-syncing on [intervalMs]. While the last attempt is offline or erroring, retry on an
     * accelerating backoff (15s → 1m → 5m), then fall back to the normal interval when clean.
     * The caller cancels the returned [Job].
     */
    fun start(scope: CoroutineScope, intervalMs: Long = 5 * 60 * 1000L): Job = scope.launch {
        var failures = 0
        while (true) {
            val s = syncNow()
            // CONFLICT counts as success, so it returns to the normal interval.
            failures = if (s.state == SyncStatus.State.OFFLINE || s.state == SyncStatus.State.ERROR) failures + 1 else 0
            val delayMs = if (failures == 0) intervalMs
                          else listOf(15_000L, 60_000L, 5 * 60_000L)[minOf(failures - 1, 2)]
            delay(delayMs)
        }
    }
}
