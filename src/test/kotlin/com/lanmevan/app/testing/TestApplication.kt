package com.lanmevan.app.testing

import android.app.Application
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.updates.AppUpdates

/**
 * The Application every Robolectric test runs in (src/test/resources/robolectric.properties).
 * Robolectric gives each test a new application and data directory but keeps the classes, so the
 * process-wide singletons a previous test built on its own application (the database, the update
 * manager) are dropped here; and the device keystore's stand-in is registered, as the device would
 * have one.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStandIn.install()
        dropSingletons()
    }

    companion object {
        /** Dropped, not closed: a previous test's cancelled Room work may still finish on its threads. */
        fun dropSingletons() {
            SurveyDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            AppUpdates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }
}
