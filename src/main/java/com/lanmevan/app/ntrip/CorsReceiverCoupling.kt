/*
 * Decides from receiver connection changes whether the CORS link should be dropped or restored. A
 * connected-to-disconnected change while CORS is active returns DISCONNECT_CORS and sets
 * reconnectEligible. The next disconnected-to-connected change clears that flag and returns
 * RECONNECT_CORS. Any user connect or disconnect of CORS clears the flag, so no automatic
 * reconnect follows.
 */
package com.lanmevan.app.ntrip

class CorsReceiverCoupling {
    enum class Action {
        NONE,
        DISCONNECT_CORS,
        RECONNECT_CORS
    }

    private var receiverWasConnected = false
    var reconnectEligible = false
        private set

    fun onReceiver(connected: Boolean, corsState: NtripLinkState): Action =
        onReceiver(
            connected,
            corsState is NtripLinkState.LoggedIn ||
                corsState is NtripLinkState.Connecting ||
                corsState is NtripLinkState.Reconnecting
        )

    fun onReceiver(connected: Boolean, corsActive: Boolean): Action {
        // Only changes count: a repeated report of the same receiver state returns NONE.
        val received = receiverWasConnected
        receiverWasConnected = connected

        return when {
            received && !connected && corsActive -> {
                reconnectEligible = true
                Action.DISCONNECT_CORS
            }
            !received && connected && reconnectEligible -> {
                reconnectEligible = false
                Action.RECONNECT_CORS
            }
            else -> Action.NONE
        }
    }

    fun onUserDisconnectedCors() {
        reconnectEligible = false
    }

    fun onUserConnectedCors() {
        reconnectEligible = false
    }
}
