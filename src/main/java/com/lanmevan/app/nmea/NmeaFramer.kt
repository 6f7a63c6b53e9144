package com.lanmevan.app.nmea

import kotlin.math.min
import kotlin.text.Charsets

/**
 * Reensambla sentencias NMEA desde un stream de bytes, validando checksum.
 *
 * Los datos binarios pueden contener 0x24 ('$') dentro del payload. Para ser robusto frente a eso:
 *  - el scan adelantado se limita a MAX_SENTENCE bytes, así un '$' sin '*' cercano nunca
 *    "se traga" una sentencia legítima posterior;
 *  - sólo se acepta una sentencia si su cuerpo es ASCII imprimible y su checksum coincide.
 */
class NmeaFramer {

    /**
     * Holds unconsumed bytes; after feed it begins at a pending '$' or is empty.
     */
    private var buf = ByteArray(0)

    /** Bytes descartados por ser basura, excesos de longitud o checksums/sentencias malformadas. */
    var discardedBytes: Long = 0L
        private set

    /** Sentencias con checksum hexadecimal bien formado que no coincide con el cuerpo. */
    var checksumFailures: Int = 0
        private set

    /** Sentencias correctas aceptadas. */
    var sentencesAccepted: Int = 0
        private set

    fun feed(chunk: ByteArray): List<String> {
        // Filtro de longitud: conservar sólo los últimos MAX_BUFFER bytes para no crecer sin cota.
        var data = buf + chunk
        // If the pending tail plus the new chunk exceeds 4096 bytes, the oldest bytes are dropped,
        // sentences included, and counted as discarded.
        if (data.size > MAX_BUFFER) {
            discardedBytes += (data.size - MAX_BUFFER)
            data = data.copyOfRange(data.size - MAX_BUFFER, data.size)
        }
        buf = data

        val out = ArrayList<String>(4)
        var i = 0
        var start = indexOfDollar(0)
        while (start >= 0) {
            // Bytes between the previous boundary and this '$' are garbage.
            if (start > i) discardedBytes += (start - i)

            val limit = min(data.size, start + MAX_SENTENCE)
            var star = -1
            var j = start + 1
            var structured = true // un byte NMEA inválido dentro de la ventana rechaza esta línea
            while (j < limit) {
                val b = data[j].toInt() and 0xFF
                if (b == STAR) {
                    star = j
                    break
                }
                // A second '$', CR, LF or non-printable byte before '*' means this '$' did not
                // start a sentence.
                if (b == DOLLAR || b == 0x0D || b == 0x0A || b !in 0x20..0x7E) {
                    structured = false
                    break
                }
                j++
            }

            // Only the '$' is dropped and scanning resumes one byte later, so a '$' inside the
            // window can still start a valid sentence.
            if (!structured) {
                discardedBytes += 1
                i = start + 1
            } else if (star < 0) {
                // '*' aún no llegó (sentencia partida entre lecturas). Si ya hay MAX_SENTENCE
                // bytes o más adelante, es un '$' de datos binarios, no una sentencia real:
                // lo descartamos y rescaneamos para recuperar la sentencia legítima siguiente.
                if (data.size - start >= MAX_SENTENCE) {
                    discardedBytes += 1
                    i = start + 1
                } else {
                    break // esperar más datos
                }
            } else if (star + 2 >= data.size) {
                break // esperar más datos (falta el checksum completo)
            } else {
                val hi = hexVal(data[star + 1].toInt() and 0xFF)
                val lo = hexVal(data[star + 2].toInt() and 0xFF)
                if (hi < 0 || lo < 0) {
                    discardedBytes += 1 // '*' en payload binario: no avanzar la frontera
                    i = start + 1
                } else {
                    var xor = 0
                    // The checksum is the XOR of the bytes strictly between '$' and '*'. For
                    // "$AB*03", 0x41 xor 0x42 = 0x03, so it is accepted. Hex digits may be upper
                    // or lower case.
                    for (k in start + 1 until star) xor = xor xor (data[k].toInt() and 0xFF)
                    if (xor == (hi shl 4 or lo)) {
                        val end = star + 3
                        // The sentence ends at the second checksum digit and never includes CR or
                        // LF.
                        out.add(String(data, start, end - start, Charsets.US_ASCII))
                        sentencesAccepted++
                        i = end
                        // Consumir terminadores \r?\n tras la sentencia.
                        if (i < data.size && (data[i].toInt() and 0xFF) == 0x0D) i++
                        if (i < data.size && (data[i].toInt() and 0xFF) == 0x0A) i++
                    } else {
                        checksumFailures++
                        discardedBytes += 1 // '*' en payload binario: no avanzar la frontera
                        i = start + 1
                    }
                }
            }
            start = indexOfDollar(i)
        }
        // No '$' remains, so everything after the last boundary is dropped.
        if (start < 0) {
            discardedBytes += (data.size - i)
            start = data.size
        }
        // Conservar desde el '$' de la sentencia pendiente (o nada si no queda ninguno).
        buf = if (start > 0) data.copyOfRange(start, data.size) else data
        return out
    }

    private fun indexOfDollar(from: Int): Int {
        var k = from
        while (k < buf.size) {
            if ((buf[k].toInt() and 0xFF) == DOLLAR) return k
            k++
        }
        return -1
    }

    private fun hexVal(c: Int): Int = when (c) {
        in 0x30..0x39 -> c - 0x30
        in 0x41..0x46 -> c - 0x41 + 10
        in 0x61..0x66 -> c - 0x61 + 10
        else -> -1
    }

    companion object {
        private const val DOLLAR = 0x24
        private const val STAR = 0x2A
        private const val MAX_BUFFER = 4096
        // Longitud máxima de una sentencia aceptada; limita el adelanto en busca de '*'.
        private const val MAX_SENTENCE = 128
    }
}
