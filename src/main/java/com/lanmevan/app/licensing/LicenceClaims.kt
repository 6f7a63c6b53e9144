package com.lanmevan.app.licensing

import java.time.Duration
import java.time.Instant

/**
 * What a verified licence says, and whether it is good enough to run with.
 *
 * [offlineUntil] is the earlier of the expiry and seven days past the
 * refresh time.
 */
data class LicenceClaims(
    val id: String,
    val plan: String,
    val issued: Instant,
    val expires: Instant,
    val refreshAfter: Instant,
    val status: String,
    /** Highest covered `major.minor` version, or `*` for every version. */
    val maxVersion: String,
) {
    val offlineUntil: Instant
        get() = minOf(expires, refreshAfter + Duration.ofDays(7))

    /** Is this licence sound at [now], for the version about to start. */
    fun activeAt(now: Instant, version: String): Boolean =
        status == "Active" && now >= issued && now < offlineUntil && covers(version)

    fun covers(version: String): Boolean {
        if (!VERSION.matches(version)) return false
        if (maxVersion == "*") return true
        if (!MAX_VERSION.matches(maxVersion)) return false
        val have = version.split('.').map { it.toInt() }
        val max = maxVersion.split('.').map { it.toInt() }
        return when {
            have[0] != max[0] -> have[0] < max[0]
            // A missing minor in maxVersion counts as 0
            else -> have[1] <= (max.getOrNull(1) ?: 0)
        }
    }
}
