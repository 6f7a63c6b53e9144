package com.lanmevan.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The single persistence root for the app: projects, points, coordinate systems, stakeout
 * data, COGO history, recent CAD files and settings live in the same database.
 */
@Database(
    entities = [
        CoordinateSystemEntity::class,
        ProjectEntity::class,
        SurveyPointEntity::class,
        CorsProfileEntity::class,
        SurveySettingsEntity::class,
        AppSettingsEntity::class,
        StakeoutTargetEntity::class,
        StakeoutResultEntity::class,
        StakeoutSettingsEntity::class,
        CogoHistoryEntity::class,
        CadRecentEntity::class,
        PointCheckEntity::class,
    ],
    version = 8,
)
abstract class SurveyDatabase : RoomDatabase() {
    abstract fun projects(): ProjectDao
    abstract fun points(): SurveyPointDao
    abstract fun coordinateSystems(): CoordinateSystemDao
    abstract fun corsProfiles(): CorsProfileDao
    abstract fun pointChecks(): PointCheckDao
    abstract fun stakeout(): StakeoutDao
    abstract fun cad(): CadDao
    abstract fun cogo(): CogoDao
    abstract fun settings(): SettingsDao

    companion object {
        /**
         * Changing this file name opens a new, empty database instead of the existing one.
         */
        const val NAME = "lanmevan.db"

        /**
         * Built from the application context so the shared instance never keeps an Activity alive;
         * later calls return the cached one without locking.
         */
        fun get(context: Context): SurveyDatabase = instance ?: synchronized(this) {
            // Re-check under the lock so only one instance is ever built.
            instance ?: Room.databaseBuilder(context.applicationContext, SurveyDatabase::class.java, NAME)
                .addMigrations(*Migrations.ALL)
                .build()
                .also { instance = it }
        }

        /**
         * Volatile so a thread reading outside the lock sees a fully built instance.
         */
        @Volatile private var instance: SurveyDatabase? = null
    }
}
