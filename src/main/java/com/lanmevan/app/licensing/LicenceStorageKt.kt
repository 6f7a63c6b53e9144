/*
 * Produces 32 SecureRandom bytes as 64 lowercase hex characters, two per byte.
 */
@file:JvmName("LicenceStorageKt")

package com.lanmevan.app.licensing

import java.security.SecureRandom

fun newLicenceSecret(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return bytes.joinToString("") { "%02x".format(it) }
}
