package com.lanmevan.app.cloud

import com.lanmevan.app.data.db.AppSettingsEntity
import com.lanmevan.app.data.db.CogoHistoryEntity
import com.lanmevan.app.data.db.CoordinateSystemEntity
import com.lanmevan.app.data.db.PointCheckEntity
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.data.db.StakeoutResultEntity
import com.lanmevan.app.data.db.StakeoutSettingsEntity
import com.lanmevan.app.data.db.StakeoutTargetEntity
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.data.db.SurveySettingsEntity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.floor

/**
 * Room entity to cloud document mapping plus canonical hashing.
 *
 * Conventions:
 *  - Document keys are the entity field names, values plain scalars / Map / List.
 *  - Local DB ids and foreign keys ([LOCAL_ONLY]) are device-local and never written; they
 *    are supplied again by the caller at decode.
 *  - [decode] drops those keys from the document; keys missing from the document take the
 *    target entity's default.
 */
object CloudCodec {

    /**
     * serializeNulls keeps null fields as explicit keys, and NaN or Infinity are written instead
     * of making Gson throw.
     */
    private val gson = GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues()
        // numbers without a fraction parse as Long, all others as Double
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type

    /** Keys that never live in a document: device-local ids / foreign keys. */
    private val LOCAL_ONLY = setOf(
        "id", "projectId", "coordinateSystemId", "targetId", "sourcePointId",
        "savedPointId", "lastOpenedAt", "pointId",
    )

    /** Whitelist of the app settings shared through the cloud. */
    private val SETTINGS_KEYS = listOf(
        "voiceEnabled", "cogoDistanceUnit", "cogoAngleFormat", "cogoDistanceDecimals",
        "cogoAngleDecimals", "defaultInstrumentHeightM", "stakeoutBeepEnabled",
        "stakeoutBeepThresholds",
    )

    /** Serialize an entity to a document map, dropping local ids / foreign keys. */
    fun encode(entity: Any): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        val all = gson.fromJson<Map<String, Any?>>(gson.toJson(entity), mapType)
        return all.filterKeys { it !in LOCAL_ONLY }
    }

    /**
     * Decode a document: drop local-only keys, then apply the [local] overrides
     * (typically the device-assigned `id` and the remapped foreign keys).
     */
    fun <T> decode(doc: Map<String, Any?>, cls: Class<T>, local: Map<String, Any?> = emptyMap()): T {
        // Keys in local are added after the filter, and the right side of + wins, so the caller's
        // id and foreign keys replace anything the document held.
        val clean = doc.filterKeys { it !in LOCAL_ONLY }
        return gson.fromJson(gson.toJsonTree(clean + local), cls)
    }

    /** Canonical JSON: recursively sorted keys. */
    fun canonical(value: Any?): String = gson.toJson(sortKeys(value))

    /**
     * Example: {b=2.0, a=[1.0]} becomes {"a":[1],"b":2}, so equal data hashes the same whatever
     * its key order or number type. NaN fails v == floor(v) and stays a Double. Infinity is
     * excluded because floor leaves it unchanged. Values of 1e15 and above stay Double because
     * Long conversion would lose or overflow them.
     */
    private fun sortKeys(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.sortedBy { it.key.toString() }.associate { (k, x) -> k.toString() to sortKeys(x) }
        is List<*> -> v.map(::sortKeys)
        is ProjectBundle -> sortKeys(gson.fromJson(gson.toJson(v), mapType))
        // whole doubles become Long so that 2.0 and 2 give the same canonical form
        is Double -> if (v == floor(v) && !v.isInfinite() && abs(v) < 1e15) v.toLong() else v
        else -> v
    }

    /**
     * Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters; docId keeps the first
     * 32.
     */
    fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Deterministic 32-hex doc id for a root entity. */
    fun docId(name: String): String = hash(name).take(32)

    // --- typed codecs ---

    fun crs(e: CoordinateSystemEntity): Map<String, Any?> = encode(e)
    fun crs(doc: Map<String, Any?>, localId: Long = 0): CoordinateSystemEntity =
        decode(doc, CoordinateSystemEntity::class.java, mapOf("id" to localId))

    fun project(e: ProjectEntity): Map<String, Any?> = encode(e)
    fun project(doc: Map<String, Any?>, localId: Long, crsId: Long): ProjectEntity =
        decode(doc, ProjectEntity::class.java, mapOf("id" to localId, "coordinateSystemId" to crsId))

    fun point(e: SurveyPointEntity): Map<String, Any?> = encode(e)
    /**
     * Child rows are always decoded with id 0; any id the document carried was dropped with the
     * other local-only keys.
     */
    fun point(doc: Map<String, Any?>, projectId: Long, crsId: Long): SurveyPointEntity =
        decode(doc, SurveyPointEntity::class.java,
            mapOf("id" to 0L, "projectId" to projectId, "coordinateSystemId" to crsId))

    fun surveySettings(e: SurveySettingsEntity): Map<String, Any?> = encode(e)
    fun surveySettings(doc: Map<String, Any?>, projectId: Long): SurveySettingsEntity =
        decode(doc, SurveySettingsEntity::class.java, mapOf("projectId" to projectId))

    fun stakeoutSettings(e: StakeoutSettingsEntity): Map<String, Any?> = encode(e)
    fun stakeoutSettings(doc: Map<String, Any?>, projectId: Long): StakeoutSettingsEntity =
        decode(doc, StakeoutSettingsEntity::class.java, mapOf("projectId" to projectId))

    /** Adds `sourcePointName` so the target's source point can be re-linked by name. */
    fun target(e: StakeoutTargetEntity, sourcePointName: String?): Map<String, Any?> =
        encode(e) + ("sourcePointName" to sourcePointName)
    /**
     * The name-link key is removed before decoding; sourcePointId is passed in directly and may be
     * null.
     */
    fun target(doc: Map<String, Any?>, projectId: Long, crsId: Long, sourcePointId: Long?): StakeoutTargetEntity =
        decode(doc - "sourcePointName", StakeoutTargetEntity::class.java,
            mapOf("id" to 0L, "projectId" to projectId, "coordinateSystemId" to crsId,
                "sourcePointId" to sourcePointId))

    fun check(e: PointCheckEntity): Map<String, Any?> = encode(e)
    fun check(doc: Map<String, Any?>, projectId: Long, pointId: Long): PointCheckEntity =
        decode(doc, PointCheckEntity::class.java,
            mapOf("id" to 0L, "projectId" to projectId, "pointId" to pointId))

    fun result(e: StakeoutResultEntity): Map<String, Any?> = encode(e)
    fun result(doc: Map<String, Any?>, projectId: Long, targetId: Long, crsId: Long): StakeoutResultEntity =
        decode(doc, StakeoutResultEntity::class.java,
            mapOf("id" to 0L, "projectId" to projectId, "targetId" to targetId,
                "coordinateSystemId" to crsId))

    /** COGO `savedPointName` is the name-relink for `savedPointId`. */
    fun cogo(e: CogoHistoryEntity, savedPointName: String?): Map<String, Any?> =
        encode(e) + ("savedPointName" to savedPointName)
    /**
     * Same pattern as target: savedPointName is stripped and savedPointId is supplied by the
     * caller, possibly null.
     */
    fun cogo(doc: Map<String, Any?>, projectId: Long, savedPointId: Long?): CogoHistoryEntity =
        decode(doc - "savedPointName", CogoHistoryEntity::class.java,
            mapOf("id" to 0L, "projectId" to projectId, "savedPointId" to savedPointId))

    /** Only the shared settings subset. */
    fun appSettings(e: AppSettingsEntity): Map<String, Any?> =
        encode(e).filterKeys { it in SETTINGS_KEYS }

    /**
     * The merge layers three sources: the current local row, then only the whitelisted shared keys
     * from the document, then the device-owned fields. Shared keys missing from the document keep
     * their local value rather than the entity default.
     */
    fun appSettings(doc: Map<String, Any?>, local: AppSettingsEntity): AppSettingsEntity =
        decode(encode(local) + doc.filterKeys { it in SETTINGS_KEYS }, AppSettingsEntity::class.java,
            // device-owned fields survive from the current local row
            mapOf("id" to local.id, "lastProjectId" to local.lastProjectId,
                "lastCorsProfileId" to local.lastCorsProfileId))
}
