package com.lanmevan.app.security

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Any failure, such as a wrong signature size, a bad key or malformed DER, returns false instead
 * of throwing.
 */
fun verifyP256(publicKey: String, message: ByteArray, signature: ByteArray): Boolean = try {
    // The signature comes in the IEEE P1363 raw `r‖s` form, but
    // `SHA256withECDSA` wants ASN.1 DER. Convert r‖s to DER, then verify.
    require(signature.size == 64)
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
    Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(message) }.verify(p1363ToDer(signature))
} catch (t: Throwable) {
    false
}

/** Strip leading zeros from one big-endian unsigned integer and pad so its sign bit is clear, as DER INTEGER. */
private fun p1363ToDerInteger(bytes: ByteArray): ByteArray {
    // An all-zero half keeps one zero byte, because a DER INTEGER needs at least one content byte.
    val trimmed = bytes.dropWhile { it == 0.toByte() }.toByteArray().ifEmptyByte()
    // DER integers are signed, so a leading 0x80 byte gets a 0x00 prefix, making 33 bytes.
    val padded = if (trimmed[0].toInt() and 0x80 != 0) byteArrayOf(0) + trimmed else trimmed
    return byteArrayOf(0x02, padded.size.toByte()) + padded
}

private fun p1363ToDer(raw: ByteArray): ByteArray {
    val r = p1363ToDerInteger(raw.copyOfRange(0, 32))
    val s = p1363ToDerInteger(raw.copyOfRange(32, 64))
    val body = r + s
    // Each integer is at most 35 bytes, so the body stays at most 70 and one short-form length
    // byte suffices.
    return byteArrayOf(0x30, body.size.toByte()) + body
}

private fun ByteArray.ifEmptyByte(): ByteArray = if (isEmpty()) byteArrayOf(0) else this
