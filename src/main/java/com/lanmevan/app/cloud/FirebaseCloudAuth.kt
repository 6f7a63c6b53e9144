/*
 * Bridges Firebase Auth into the CloudAuth seam. Whether Firebase could start is decided once, at
 * construction, and that decides whether an auth instance exists at all. The current user is
 * mirrored into a StateFlow. It is seeded from whoever is already signed in, then updated by an
 * auth-state listener. The suspend sign-in calls never set it themselves; they await the Firebase
 * task and leave the listener to publish the new user.
 */
package com.lanmevan.app.cloud

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

/** Real auth over Firebase Auth. Account calls throw [CloudNotConfigured] when
 *  Firebase isn't set up. */
class FirebaseCloudAuth(context: Context) : CloudAuth {
    override val configured = firebaseConfigured(context)

    private val auth = if (configured) FirebaseAuth.getInstance() else null
    private val _user = MutableStateFlow(auth?.currentUser?.toCloudUser())
    override val user: StateFlow<CloudUser?> = _user

    init {
        auth?.addAuthStateListener { _user.value = it.currentUser?.toCloudUser() }
    }

    private fun FirebaseUser.toCloudUser() = CloudUser(uid, email, displayName)
    private fun requireAuth() = auth ?: throw CloudNotConfigured()

    override suspend fun signUp(email: String, password: String) {
        requireAuth().createUserWithEmailAndPassword(email, password).await()
    }

    override suspend fun signIn(email: String, password: String) {
        requireAuth().signInWithEmailAndPassword(email, password).await()
    }

    override suspend fun sendPasswordReset(email: String) {
        requireAuth().sendPasswordResetEmail(email).await()
    }

    override suspend fun signInWithGoogle(idToken: String) {
        requireAuth()
            .signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
    }

    /**
     * Unlike the account calls, this does nothing when Firebase is not set up, so it can be called
     * unconditionally.
     */
    override fun signOut() {
        auth?.signOut()
    }
}
