package com.lanmevan.app.cloud

import android.content.Context
import com.google.firebase.FirebaseApp

/** Whether the Firebase SDK can start in this build. */
fun firebaseConfigured(context: Context): Boolean {
    if (FirebaseApp.getApps(context).isNotEmpty()) return true
    // A null app or any failure during setup counts as not configured.
    return runCatching { FirebaseApp.initializeApp(context) != null }.getOrDefault(false)
}
