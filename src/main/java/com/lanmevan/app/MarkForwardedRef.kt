package com.lanmevan.app

import com.lanmevan.app.ntrip.NtripClient

/**
 * Adapts NtripClient.markForwarded to an (Int) -> Unit callback that takes the generation.
 */
private class MarkForwardedRef(
    private val receiver: NtripClient,
) : (Int) -> Unit {
    override fun invoke(generation: Int) {
        receiver.markForwarded(generation)
    }
}
