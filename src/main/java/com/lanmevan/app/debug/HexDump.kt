/*
 * Formats raw bytes for display. render shows them as text when every byte is printable ASCII,
 * tab, CR or LF, and as space-separated hex otherwise. Both forms cut at a byte limit and append
 * the count of omitted bytes.
 */
package com.lanmevan.app.debug

object HexDump {
    fun isPrintableAscii(bytes: ByteArray): Boolean {
        // Empty input counts as printable, though render returns its own placeholder first.
        if (bytes.isEmpty()) return true
        return bytes.all {
            val b = it.toInt() and 0xFF
            b in 0x20..0x7E || b == 0x0D || b == 0x0A || b == 0x09
        }
    }
    fun toHex(bytes: ByteArray, maxBytes: Int = 128): String {
        // For example, 130 bytes with the default limit give 128 hex pairs followed by "
        // ...(+2B)".
        val s = bytes.take(maxBytes).joinToString(" ") { String.format("%02X", it) }
        return if (bytes.size > maxBytes) "$s ...(+${bytes.size - maxBytes}B)" else s
    }
    fun toAscii(bytes: ByteArray, maxBytes: Int = 256): String {
        val s = String(bytes.take(maxBytes).toByteArray(), Charsets.US_ASCII)
        val suffix = if (bytes.size > maxBytes) " ...(+${bytes.size - maxBytes}B)" else ""
        return s + suffix
    }
    fun render(bytes: ByteArray): String {
        if (bytes.isEmpty()) return "(no data yet)"
        return if (isPrintableAscii(bytes)) toAscii(bytes) else "HEX: " + toHex(bytes)
    }
}
