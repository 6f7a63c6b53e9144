package com.lanmevan.app.domain.stakeout

/**
 * Επίπεδα εγγύτητας στον στόχο, από το πιο μακρινό στο πιο κοντινό.
 */
enum class ProximityLevel { FAR, APPROACHING, NEAR, CLOSE, VERY_NEAR, PRECISE, REACHED }
