/*
 * Holds one remote file's id, name, size, SHA-256 hash and update time.
 */
package com.lanmevan.app.cloud

data class RemoteFile(val fileId: String, val name: String, val size: Long, val sha256: String, val updatedAt: Long)
