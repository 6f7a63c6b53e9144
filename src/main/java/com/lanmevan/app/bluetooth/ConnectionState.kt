/*
 * Models the connection lifecycle as a closed set of states, so a `when` over them can cover every
 * case; Reconnecting carries an attempt count and a nullable last error.
 */
package com.lanmevan.app.bluetooth

sealed interface ConnectionState {
    data object Disconnected : ConnectionState
    data object Connecting : ConnectionState
    data object Connected : ConnectionState
    data object Disconnecting : ConnectionState

    data class Reconnecting(val attempt: Int, val lastError: String?) : ConnectionState

    data class Error(val message: String) : ConnectionState
}
