package com.lanmevan.app.ntrip

data class CorsProfile(
    val host: String = "",
    val port: Int = 2101,
    val mountpoint: String = "",
    val username: String = "",
    val password: String = "",
    val sendGga: Boolean = true,
    /** Display name of the saved profile this was built from; blank when unnamed. */
    val name: String = "",
) {
    /**
     * Only host, port and mountpoint are required. Username and password may stay blank.
     */
    val isComplete: Boolean
        get() = host.isNotBlank() && port in 1..65535 && mountpoint.isNotBlank()
}
