package com.lanmevan.app.data.repo

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * [SecretStore] backed by an AES-256 key in the Android Keystore under [alias]. The key is made on
 * first use and never leaves the keystore. Each value is sealed with AES/GCM under a fresh IV the
 * cipher picks; the stored text is Base64 of IV length, IV and ciphertext with its tag. Empty text
 * stays empty, so "no password" reads as such. Keystore and cipher failures reach the caller.
 */
class KeystoreSecretStore(private val alias: String = DEFAULT_ALIAS) : SecretStore {

    override fun encrypt(plain: String): String {
        if (plain.isEmpty()) return ""
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val iv = cipher.iv
        val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val out = ByteArray(1 + iv.size + sealed.size)
        out[0] = iv.size.toByte()
        System.arraycopy(iv, 0, out, 1, iv.size)
        System.arraycopy(sealed, 0, out, 1 + iv.size, sealed.size)
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    override fun decrypt(encrypted: String): String {
        if (encrypted.isEmpty()) return ""
        val data = Base64.decode(encrypted, Base64.NO_WRAP)
        val ivLength = data.firstOrNull()?.toInt() ?: 0
        require(ivLength in 12..16 && data.size > 1 + ivLength) { "Not an encrypted value" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, data, 1, ivLength))
        val plain = cipher.doFinal(data, 1 + ivLength, data.size - 1 - ivLength)
        return String(plain, Charsets.UTF_8)
    }

    /** The keystore key for [alias], generated on first use; locked so two first uses make one key. */
    @Synchronized
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    companion object {
        const val DEFAULT_ALIAS = "lanmevan_secrets"
        private const val PROVIDER = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_BITS = 128
    }
}
