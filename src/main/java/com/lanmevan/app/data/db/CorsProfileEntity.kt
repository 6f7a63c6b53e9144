package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * CORS bağlantı profili. Parola şifreli biçimde tutulur (`passwordEnc`).
 */
@Entity(tableName = "cors_profiles")
data class CorsProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val host: String,
    val port: Int = 2101,
    val mountpoint: String,
    val username: String = "",
    /** Şifreli parola. */
    val passwordEnc: String = "",
    /** GGA gönderimi. */
    val sendGga: Boolean = true,
    val autoConnect: Boolean = false,
    val lastUsedAt: Long? = null,
    val createdAt: Long,
)
