package com.lanmevan.app.debug

/**
 * ReceiverStreamSegmenter.
 *
 * segment() scans the raw bytes of a receiver stream and emits, non-overlapping
 * and in stream order:
 *  - every CHC packet (`0x24 0x24` framed) found at ANY offset;
 *  - every NMEA sentence ($XXX...*hh with a verified checksum);
 *  - every `$>` response line;
 * and reports everything else as gap-fill: the concatenated unframed bytes plus
 * the printable runs of at least [MIN_RUN] characters found inside them.
 *
 * Read-only analysis only — no bytes are persisted or transmitted by this object.
 */
object ReceiverStreamSegmenter {

    private const val MIN_RUN = 6

    fun segment(data: ByteArray): SegmentedStream {
        val recognized = ArrayList<String>()
        var recognizedBytes = 0
        val jRequests = ArrayList<String>()
        var jBytes = 0
        val chcPackets = ArrayList<String>()
        var chcBytes = 0

        val unframed = ArrayList<ByteArray>()
        var gapStart = 0

        fun flushGap(end: Int) {
            if (end > gapStart) unframed.add(data.copyOfRange(gapStart, end))
        }

        fun u(i: Int): Int = data[i].toInt() and 0xFF

        var i = 0
        while (i < data.size) {
            if (u(i) == '$'.code) {
                val chc = tryChcFrame(data, i)
                if (chc != null) {
                    val (end, desc) = chc
                    flushGap(i)
                    chcPackets.add(desc); chcBytes += end - i
                    i = end; gapStart = i
                    continue
                }
                val nmea = tryNmea(data, i)
                if (nmea != null) {
                    val (end, desc) = nmea
                    flushGap(i)
                    recognized.add(desc); recognizedBytes += end - i
                    i = end; gapStart = i
                    continue
                }
                val response = tryJResponse(data, i)
                if (response != null) {
                    val (end, desc) = response
                    flushGap(i)
                    jRequests.add(desc); jBytes += end - i
                    i = end; gapStart = i
                    continue
                }
            }
            i++
        }
        flushGap(data.size)

        // printable runs inside the unframed gaps
        var gapBytes = ByteArray(0)
        for (g in unframed) gapBytes += g
        val gapRuns = ArrayList<String>()
        for (g in unframed) {
            var k = 0
            while (k < g.size) {
                val b = g[k].toInt() and 0xFF
                if (b >= 0x20 && b < 0x7F) {
                    val s = k
                    while (k < g.size) {
                        val c = g[k].toInt() and 0xFF
                        if (c >= 0x20 && c < 0x7F) k++ else break
                    }
                    if (k - s >= MIN_RUN) gapRuns.add(String(g, s, k - s, Charsets.US_ASCII))
                } else k++
            }
        }

        return SegmentedStream(
            nmeaSentences = recognized,
            nmeaBytes = recognizedBytes,
            jResponseLines = jRequests,
            jResponseBytes = jBytes,
            chcFrames = chcPackets,
            chcBytes = chcBytes,
            unclassified = gapBytes,
            printableRuns = gapRuns,
        )
    }

    /** NMEA sentence: `$` + 2-9 alphanumerics, payload up to `*hh` with a verified checksum, optional `\r\n`. */
    private fun tryNmea(d: ByteArray, i: Int): Pair<Int, String>? {
        fun u(j: Int) = d[j].toInt() and 0xFF
        fun alnum(b: Int) = b in 0x30..0x39 || b in 0x41..0x5A || b in 0x61..0x7A
        var j = i + 1
        while (j < d.size && (j - i) <= 9 && alnum(u(j))) j++
        val talkerLen = j - i - 1
        if (talkerLen < 2 || j >= d.size) return null
        if (u(j) != ',' .code && u(j) != '*'.code) return null
        // payload chars until '*'
        val limit = minOf(d.size, i + 200)
        while (j < limit && u(j) != '*'.code) {
            val b = u(j); if (b < 0x20 || b >= 0x7F) return null
            j++
        }
        if (j >= limit || j + 2 >= d.size) return null
        // checksum between $ and *
        var cs = 0
        for (k in i + 1 until j) cs = cs xor u(k)
        val hex = String(d, j + 1, 2, Charsets.US_ASCII)
        val given = hex.toIntOrNull(16) ?: return null
        if (given != cs) return null
        val sentenceEnd = j + 3
        var end = sentenceEnd
        if (end < d.size && u(end) == 0x0D) end++
        if (end < d.size && u(end) == 0x0A) end++
        // the reported text excludes the line terminator
        val text = String(d, i, sentenceEnd - i, Charsets.US_ASCII)
        return end to text
    }

    /** Response line starting with `$>`, printable text terminated by `\n`. */
    private fun tryJResponse(d: ByteArray, i: Int): Pair<Int, String>? {
        fun u(j: Int) = d[j].toInt() and 0xFF
        if (i + 1 >= d.size || u(i + 1) != '>'.code) return null
        val limit = minOf(d.size, i + 400)
        var j = i + 2
        while (j < limit) {
            val b = u(j)
            if (b == 0x0A) {
                return (j + 1) to String(d, i, j - i, Charsets.US_ASCII).trimEnd('\r', '\n')
            }
            if (b < 0x20 || b >= 0x7F) {
                if (b != 0x0D) return null
            }
            j++
        }
        return null
    }

    /**
     * CHC packet `0x24 0x24 flag seq len [data] 0x0D 0x0A`, parsed and
     * validated only; payload meaning stays unrecognized.
     */
    private fun tryChcFrame(d: ByteArray, i: Int): Pair<Int, String>? {
        fun u(j: Int) = d[j].toInt() and 0xFF
        val len = if (i + 5 <= d.size) u(i + 4) else return null
        if (u(i + 1) != '$'.code) return null
        val off = i + 5 + len
        if (off + 2 > d.size) return null
        if (u(off) != 0x0D || u(off + 1) != 0x0A) return null
        val flag = u(i + 2)
        val seq = u(i + 3)
        val total = 7 + len
        val bpMark = if (len >= 2 && u(i + 5) == 0x04 && u(i + 6) == 0x11) " business-packet start" else ""
        return (i + total) to "flag=$flag seq=$seq len=$len total=$total$bpMark"
    }
}
