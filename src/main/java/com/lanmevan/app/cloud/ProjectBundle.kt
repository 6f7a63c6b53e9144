package com.lanmevan.app.cloud

/**
 * Everything that constitutes one project, in a canonical, identifier-free
 * shape.
 */
data class ProjectBundle(
    val project: Map<String, Any?>,
    val coordinateSystem: Map<String, Any?>,
    /** Null when the project has no survey settings. */
    val surveySettings: Map<String, Any?>?,
    /** Null when the project has no stakeout settings. */
    val stakeoutSettings: Map<String, Any?>?,
    val points: Map<String, Map<String, Any?>>,
    val stakeoutTargets: Map<String, Map<String, Any?>>,
    val stakeoutResults: List<Map<String, Any?>>,
    val cogoHistory: List<Map<String, Any?>>,
    val pointChecks: List<Map<String, Any?>> = emptyList(),
) {
    /** Content hash over the canonical encoding. */
    fun contentHash(): String = CloudCodec.hash(CloudCodec.canonical(this))
}
