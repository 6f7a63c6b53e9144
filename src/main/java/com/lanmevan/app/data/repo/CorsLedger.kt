package com.lanmevan.app.data.repo

import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Ledger of CORS profile links (cloud id, owner, revision), stored as JSON in an
 * AtomicFile. A ledger that cannot be read is marked unavailable and refuses writes.
 */
class CorsLedger(private val file: File? = null) {

    data class Link(
        val cloudId: String = UUID.randomUUID().toString(),
        val owner: String? = null,
        val revision: Long = 0L,
        val baseHash: String? = null,
        val deleted: Boolean = false,
        val modifiedAt: Long = 0L,
    )

    data class State(val links: Map<Long, Link> = LinkedHashMap())

    private val gson = Gson()
    private val atomic = file?.let(::AtomicFile)

    private val loadResult = runCatching {
        // With neither the file nor its backup present the load is a successful
        // empty one; an existing file must be well-formed.
        if (file == null || (!file.exists() && !File(file.path + ".bak").exists())) {
            // AtomicFile also reads from the ".bak" backup, so a leftover backup alone counts as
            // existing data.
            return@runCatching LinkedHashMap<Long, Link>()
        }
        val root = atomic!!.openRead().bufferedReader().use { it.readText() }
            .let(JsonParser::parseString)
        require(root.isJsonObject && root.asJsonObject.get("links")?.isJsonObject == true)
        gson.fromJson(root, State::class.java).links.also { links ->
            links.forEach { (id, link) ->
                require(id > 0 && link.cloudId.isNotBlank() && link.revision >= 0 && link.modifiedAt >= 0)
            }
        }
    }
    /** False when the ledger could not be read; such a ledger is never written. */
    val available: Boolean = loadResult.isSuccess
    /**
     * An unreadable ledger exposes no links.
     */
    private val loaded: Map<Long, Link> = loadResult.getOrNull() ?: LinkedHashMap()
    /**
     * This is a concurrent map, so the order in which links were loaded is not kept.
     */
    val links: MutableMap<Long, Link> = ConcurrentHashMap<Long, Link>(loaded)
    /** Incremented after each successful persist. */
    val changed = MutableStateFlow(0L)

    /** Writes the links atomically, then bumps [changed]. */
    fun persist() {
        // Refusing here keeps an unreadable file from being overwritten by the empty map.
        if (!available) throw RepositoryException("CORS ownership metadata is unreadable. Profiles are hidden; restore a device backup before editing.")
        // Without a file the ledger is in-memory only, and persist just bumps changed.
        atomic?.let { store ->
            file!!.parentFile?.mkdirs()
            val stream = store.startWrite()
            try {
                stream.write(gson.toJson(State(links)).toByteArray())
                store.finishWrite(stream)
            } catch (e: Exception) {
                // failWrite discards the partial write and keeps the previous file intact.
                store.failWrite(stream)
                throw e
            }
        }
        changed.value = changed.value + 1
    }
}
