package com.lanmevan.app.link

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper briefly so the view model's collectors see what the link threads did. */
internal fun idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(10)
}

internal fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
        idle()
    }
}

/** "$body*hh\r\n" with the NMEA checksum. */
internal fun nmea(body: String): ByteArray =
    "$$body*%02X\r\n".format(body.fold(0) { acc, c -> acc xor c.code }).toByteArray(Charsets.US_ASCII)

/**
 * A receiver-to-app CHC frame (24 24 flag seq len ... 0D 0A) carrying one business packet with a
 * power-status block 0x0304 whose floats at offsets 4 and 8 are the two battery percentages.
 */
internal fun chcBatteryFrame(battery1: Float, battery2: Float): ByteArray {
    val data = ByteBuffer.allocate(12).putInt(0).putFloat(battery1).putFloat(battery2).array()
    val body = byteArrayOf(0x03, 0x04, 0x00, data.size.toByte()) + data
    val packet = byteArrayOf(0x04, 0x11, 0x00, 0, 0, 0, 0, 0, 0, 0, 1, 0, body.size.toByte()) + body +
        byteArrayOf(0, 0, 0, 0, 0x09, 0x24)
    return byteArrayOf(0x24, 0x24, 0x00, 0x01, packet.size.toByte()) + packet + byteArrayOf(0x0D, 0x0A)
}

/** Collects what the app writes to a shadowed socket, polling so no read ever blocks. */
internal class SinkReader(private val sink: InputStream) {
    private val bytes = ByteArrayOutputStream()
    @Volatile private var running = true

    init {
        Thread {
            val buf = ByteArray(1024)
            while (running) {
                val n = if (sink.available() > 0) sink.read(buf) else 0
                if (n > 0) synchronized(bytes) { bytes.write(buf, 0, n) } else Thread.sleep(10)
            }
        }.apply { isDaemon = true }.start()
    }

    fun snapshot(): ByteArray = synchronized(bytes) { bytes.toByteArray() }

    fun contains(part: ByteArray): Boolean {
        val all = snapshot()
        return (0..all.size - part.size).any { i -> part.indices.all { all[i + it] == part[it] } }
    }

    fun stop() { running = false }
}
