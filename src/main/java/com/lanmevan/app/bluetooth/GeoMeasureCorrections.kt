/*
 * Queues up to eight RTCM correction frames and sends them through the injected write in fragments
 * of at most 40 bytes, starting writes at least 20 ms apart. offer enqueues without suspending and
 * returns false for stale, inactive or unqueueable frames. run drains the queue until it is closed
 * or a write fails. Frames still queued when it closes are reported through onDropped.
 */
package com.lanmevan.app.bluetooth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

internal class GeoMeasureCorrections(
    mtu: Int,
    private val now: () -> Long,
    private val sleep: suspend (Long) -> Unit,
    private val write: suspend (ByteArray) -> Unit,
    private val onWritten: (bytes: Int, receivedAtMs: Long) -> Unit,
    private val onDropped: (bytes: Int) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val queue = Channel<Frame>(8)
    /**
     * ATT writes carry the MTU minus 3 bytes of payload, so the default MTU 23 gives 20-byte
     * fragments, while MTU 247 hits the cap of 40.
     */
    private val fragmentSize = minOf(mtu - 3, 40)
    private var lastWriteStart: Long? = null

    fun offer(
        bytes: ByteArray,
        receivedAt: Long,
        ageMs: Long,
        active: () -> Boolean,
    ): Boolean {
        if (!active() || ageMs >= MAX_FRAME_AGE_MS) return false
        // The expiry keeps the frame's total age under 5 s: a frame 1200 ms old offered at now
        // 10000 expires at 13800. trySend fails when eight frames are waiting or the queue is
        // closed.
        return queue.trySend(
            Frame(
                bytes = bytes,
                receivedAt = receivedAt,
                expiresAt = now() + MAX_FRAME_AGE_MS - ageMs,
                active = active,
            ),
        ).isSuccess
    }

    fun discardQueued() {
        while (true) {
            onDropped(queue.tryReceive().getOrNull()?.bytes?.size ?: return)
        }
    }

    fun close() {
        queue.close()
        discardQueued()
    }

    suspend fun run() {
        try {
            for (frame in queue) {
                var offset = 0
                while (offset < frame.bytes.size) {
                    val end = minOf(offset + fragmentSize, frame.bytes.size)
                    val fragment = frame.bytes.copyOfRange(offset, end)
                    paceForNextWrite()
                    // An expired frame is only skipped before its first fragment has been sent.
                    if (!frame.active() || offset == 0 && now() >= frame.expiresAt) break
                    lastWriteStart = now()
                    write(fragment)
                    offset = end
                }
                // A frame skipped before its first fragment is dropped quietly. One cut off after
                // partial sending leaves the receiver with a broken frame, so corrections stop.
                if (offset == frame.bytes.size) {
                    if (frame.active()) onWritten(offset, frame.receivedAt)
                } else {
                    onDropped(frame.bytes.size - offset)
                    if (offset > 0) {
                        fail("GeoMeasure RTCM frame was interrupted.")
                        return
                    }
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation is propagated rather than reported as a write failure.
            throw exception
        } catch (exception: Exception) {
            val message = if (exception is SecurityException) {
                "Bluetooth permission was revoked during GeoMeasure corrections."
            } else {
                exception.message ?: "GeoMeasure RTCM write failed."
            }
            fail(message)
            return
        } finally {
            close()
        }
    }

    // Keeps at least 20 ms between the starts of consecutive GATT writes.
    private suspend fun paceForNextWrite() {
        val start = lastWriteStart ?: return
        // Example: a last start at 1000 and now at 1007 sleeps 13 ms. The loop checks again in
        // case sleep returns early.
        var delayUntil = start + 20 - now()
        while (delayUntil > 0) {
            sleep(delayUntil)
            delayUntil = start + 20 - now()
        }
    }

    private fun fail(message: String) {
        close()
        onError("$message Corrections stopped. Reconnect the GeoMeasure receiver before restarting CORS.")
    }

    private data class Frame(
        val bytes: ByteArray,
        val receivedAt: Long,
        val expiresAt: Long,
        val active: () -> Boolean,
    )

    companion object {
        const val MAX_FRAME_AGE_MS = 5_000L
    }
}
