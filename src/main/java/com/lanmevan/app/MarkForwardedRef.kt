package com.lanmevan.app

import com.lanmevan.app.ntrip.NtripClient

/**
 * Adapts NtripClient.markForwarded to an (Int) -> Unit callback that takes the forwarded byte count.
 */
internal class MarkForwardedRef(
    private val receiver: NtripClient,
) : (Int) -> Unit {
    override fun invoke(byteCount: Int) {
        receiver.markForwarded(byteCount)
    }
}
