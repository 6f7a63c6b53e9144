/*
 * Renders bytes as readable one-line text: printable ASCII is kept, CR and LF are escaped, and
 * every other byte is shown as a dot.
 */
package com.lanmevan.app.debug

fun escapedAscii(bytes: ByteArray, maxBytes: Int = Int.MAX_VALUE): String {
    val take = minOf(bytes.size, maxBytes)
    val sb = StringBuilder()
    for (i in 0 until take) {
        val v = bytes[i].toInt() and 0xFF
        when {
            v == 0x0D -> sb.append("\\r")
            v == 0x0A -> sb.append("\\n")
            v in 0x20..0x7E -> sb.append(v.toChar())
            else -> sb.append('.')
        }
    }
    // Example: 10 bytes with maxBytes 4 gives four characters, then " ...(+6B)".
    if (bytes.size > maxBytes) sb.append(" ...(+${bytes.size - maxBytes}B)")
    return sb.toString()
}
