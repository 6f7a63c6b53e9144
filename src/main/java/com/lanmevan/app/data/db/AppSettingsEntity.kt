package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** App-wide preferences, single row (id=1). */
@Entity(tableName = "app_settings")
data class AppSettingsEntity(
    @PrimaryKey val id: Int = 1,
    val voiceEnabled: Boolean = true,
    val autoConnectLastCors: Boolean = false,
    val lastProjectId: Long? = null,
    val lastCorsProfileId: Long? = null,
    /** Last-used COGO display units / decimal places. */
    val cogoDistanceUnit: String = "METERS",
    val cogoAngleFormat: String = "DMS",
    val cogoDistanceDecimals: Int = 3,
    val cogoAngleDecimals: Int = 1,
    /** Default instrument (antenna) height in metres. */
    val defaultInstrumentHeightM: Double = 0.0,
    /** Audible stake-out proximity pulse. */
    val stakeoutBeepEnabled: Boolean = true,
    /** Comma-separated list of stake-out beep threshold distances (m). */
    val stakeoutBeepThresholds: String = "20,10,5,2,1",
)
