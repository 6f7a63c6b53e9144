package com.lanmevan.app.cloud

import android.app.Application
import com.lanmevan.app.data.db.SurveyDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Process-wide wiring of the cloud backup subsystem: chosen auth backend, the local
 * project bridge and the sync engine. When the cloud is configured it restarts sync
 * whenever the signed-in user changes; when not it stays inert.
 */
class CloudServices(app: Application, scope: CoroutineScope, db: SurveyDatabase, val auth: CloudAuth = FirebaseCloudAuth(app)) {
    val local: LocalProjects = LocalProjects(db, app.filesDir)
    val sync: SyncEngine = SyncEngine(auth, FirebaseCloudStore(), local,
        File(app.filesDir, "cloud/sync-state.json"))

    init {
        // Without cloud configuration the user flow is never collected, so sync never starts.
        if (auth.configured) {
            // Cancel the running sync on every user change and start a new one while signed in.
            scope.launch(Dispatchers.IO) {
                // The collector handles emissions one at a time, so the previous job is cancelled
                // before the next start. Two syncs never overlap.
                var job: Job? = null
                auth.user.collect { u ->
                    job?.cancel()
                    // The sync job is started in the collector's scope, so cancelling that
                    // coroutine also cancels the sync.
                    job = if (u != null) sync.start(this) else null
                }
            }
        }
    }
}
