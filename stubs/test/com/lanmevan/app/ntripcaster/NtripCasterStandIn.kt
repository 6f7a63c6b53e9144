// Test-only stand-in for an NTRIP caster (NTRIP 1.0 over plain TCP), which cannot be had here. It listens
// on the loopback interface on an ephemeral port, answers `GET /` with its sourcetable, checks HTTP Basic
// auth for a mountpoint request (401 otherwise), then answers `ICY 200 OK` and streams RTCM 3 message
// 1005 frames (reference station ARP from the position it is given, with a CRC-24Q) while recording the
// GGA lines the client uploads. Each stream ends by itself after [NtripCasterStandIn.maxFrames] frames;
// close() stops the listener and every open connection.
package com.lanmevan.app.ntripcaster

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class NtripCasterStandIn(
    private val username: String,
    private val password: String,
    private val mounts: List<Mount>,
    val maxFrames: Int = 100,
    private val frameIntervalMs: Long = 200,
) : Closeable {

    /** One mountpoint: its sourcetable fields and the reference-station position it streams. */
    data class Mount(
        val name: String,
        val latitudeDeg: Double,
        val longitudeDeg: Double,
        val heightM: Double,
        val stationId: Int = 1,
        val format: String = "RTCM 3.2",
        val network: String = "LOOPBACK",
        val country: String = "XXX",
    )

    private val server = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
    private val open = CopyOnWriteArrayList<Socket>()

    /** Port the stand-in listens on (127.0.0.1). */
    val port: Int get() = server.localPort

    /** Request lines received, e.g. "GET /MOUNT HTTP/1.0". */
    val requests = CopyOnWriteArrayList<String>()

    /** GGA lines uploaded by clients, without line terminators. */
    val ggaLines = CopyOnWriteArrayList<String>()

    /** Number of RTCM frames written to clients. */
    @Volatile var framesSent = 0
        private set

    init {
        Thread({
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: IOException) { break }
                open += client
                Thread({ serve(client) }, "ntrip-caster-client").apply { isDaemon = true }.start()
            }
        }, "ntrip-caster-accept").apply { isDaemon = true }.start()
    }

    override fun close() {
        runCatching { server.close() }
        open.forEach { runCatching { it.close() } }
    }

    private fun serve(client: Socket) {
        try {
            client.soTimeout = 10_000
            val input = client.getInputStream()
            val out = client.getOutputStream()
            val request = readLine(input) ?: return
            requests += request
            val headers = mutableListOf<String>()
            while (true) {
                val line = readLine(input) ?: return
                if (line.isEmpty()) break
                headers += line
            }
            val path = request.split(' ').getOrNull(1).orEmpty().removePrefix("/")
            val mount = mounts.firstOrNull { it.name == path }
            if (path.isEmpty() || mount == null) {
                // Like real casters, an unknown mountpoint also gets the sourcetable.
                out.write(sourcetable().toByteArray(Charsets.ISO_8859_1))
                out.flush()
                return
            }
            val expected = "Basic " + Base64.getEncoder()
                .encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
            val auth = headers.firstOrNull { it.startsWith("Authorization:", ignoreCase = true) }
                ?.substringAfter(':')?.trim()
            if (auth != expected) {
                out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"/${mount.name}\"\r\n\r\n"
                    .toByteArray(Charsets.ISO_8859_1))
                out.flush()
                return
            }
            out.write("ICY 200 OK\r\n".toByteArray(Charsets.ISO_8859_1))
            out.flush()
            Thread({ collectGga(input) }, "ntrip-caster-gga").apply { isDaemon = true }.start()
            val frame = rtcm1005(mount)
            repeat(maxFrames) {
                out.write(frame)
                out.flush()
                framesSent++
                Thread.sleep(frameIntervalMs)
            }
        } catch (_: IOException) {
            // Client went away or the stand-in was closed.
        } catch (_: InterruptedException) {
        } finally {
            runCatching { client.close() }
            open -= client
        }
    }

    private fun collectGga(input: InputStream) {
        try {
            while (true) {
                val line = readLine(input) ?: break
                if (line.startsWith("$") && line.substringBefore(',').endsWith("GGA")) ggaLines += line
            }
        } catch (_: IOException) {
        }
    }

    private fun sourcetable(): String {
        val body = buildString {
            for (m in mounts) {
                append("STR;${m.name};${m.name};${m.format};1005(10);2;GPS+GLO;${m.network};${m.country};")
                append("%.2f;%.2f;1;0;StandIn;none;B;N;9600;\r\n".format(java.util.Locale.US, m.latitudeDeg, m.longitudeDeg))
            }
            append("ENDSOURCETABLE\r\n")
        }
        return "SOURCETABLE 200 OK\r\nServer: NTRIP caster stand-in\r\nContent-Type: text/plain\r\n" +
            "Content-Length: ${body.length}\r\n\r\n$body"
    }

    /** Reads one CRLF- or LF-terminated ISO-8859-1 line; null at end of stream. */
    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buf.size() == 0) null else buf.toString("ISO-8859-1")
            if (b == '\n'.code) return buf.toString("ISO-8859-1").removeSuffix("\r")
            if (buf.size() < 4096) buf.write(b)
        }
    }

    companion object {
        /** RTCM 3 message 1005 (stationary reference station ARP, ECEF in 0.1 mm) framed with CRC-24Q. */
        fun rtcm1005(mount: Mount): ByteArray {
            val (x, y, z) = ecef(mount.latitudeDeg, mount.longitudeDeg, mount.heightM)
            val bits = BitWriter()
            bits.put(1005, 12)                 // DF002 message number
            bits.put(mount.stationId.toLong(), 12) // DF003 reference station id
            bits.put(0, 6)                     // DF021 ITRF realization year
            bits.put(1, 1)                     // DF022 GPS
            bits.put(1, 1)                     // DF023 GLONASS
            bits.put(0, 1)                     // DF024 Galileo
            bits.put(0, 1)                     // DF141 reference-station indicator
            bits.put(Math.round(x * 10_000), 38) // DF025 ECEF-X
            bits.put(0, 1)                     // DF142 single receiver oscillator
            bits.put(0, 1)                     // DF001 reserved
            bits.put(Math.round(y * 10_000), 38) // DF026 ECEF-Y
            bits.put(0, 2)                     // DF364 quarter cycle indicator
            bits.put(Math.round(z * 10_000), 38) // DF027 ECEF-Z
            val payload = bits.toByteArray()
            val frame = ByteArray(3 + payload.size + 3)
            frame[0] = 0xD3.toByte()
            frame[1] = ((payload.size shr 8) and 0x03).toByte()
            frame[2] = (payload.size and 0xFF).toByte()
            payload.copyInto(frame, 3)
            val crc = crc24q(frame, 3 + payload.size)
            frame[frame.size - 3] = (crc shr 16).toByte()
            frame[frame.size - 2] = (crc shr 8).toByte()
            frame[frame.size - 1] = crc.toByte()
            return frame
        }

        /** CRC-24Q (polynomial 0x1864CFB, initial value 0) over the first [length] bytes. */
        fun crc24q(data: ByteArray, length: Int): Int {
            var crc = 0
            for (i in 0 until length) {
                crc = crc xor ((data[i].toInt() and 0xFF) shl 16)
                repeat(8) {
                    crc = crc shl 1
                    if (crc and 0x1000000 != 0) crc = crc xor 0x1864CFB
                }
            }
            return crc and 0xFFFFFF
        }

        /** WGS84 geodetic to ECEF metres. */
        fun ecef(latDeg: Double, lonDeg: Double, h: Double): Triple<Double, Double, Double> {
            val a = 6378137.0
            val f = 1 / 298.257223563
            val e2 = f * (2 - f)
            val lat = Math.toRadians(latDeg)
            val lon = Math.toRadians(lonDeg)
            val n = a / sqrt(1 - e2 * sin(lat) * sin(lat))
            return Triple(
                (n + h) * cos(lat) * cos(lon),
                (n + h) * cos(lat) * sin(lon),
                (n * (1 - e2) + h) * sin(lat),
            )
        }
    }

    private class BitWriter {
        private val out = ByteArrayOutputStream()
        private var acc = 0L
        private var count = 0

        /** Appends the low [bits] bits of [value] (two's complement for negatives), most significant first. */
        fun put(value: Long, bits: Int) {
            for (i in bits - 1 downTo 0) {
                acc = (acc shl 1) or ((value shr i) and 1L)
                count++
                if (count == 8) {
                    out.write(acc.toInt())
                    acc = 0
                    count = 0
                }
            }
        }

        fun toByteArray(): ByteArray {
            if (count > 0) put(0, 8 - count)
            return out.toByteArray()
        }
    }
}
