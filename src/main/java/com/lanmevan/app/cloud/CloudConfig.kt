package com.lanmevan.app.cloud

/** Compile-time cloud feature flags. */
object CloudConfig {
    /** Whether binary files are stored in the cloud; off in this build. */
    const val FILE_STORAGE_ENABLED: Boolean = false
}
