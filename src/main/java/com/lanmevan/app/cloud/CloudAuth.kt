package com.lanmevan.app.cloud

import kotlinx.coroutines.flow.StateFlow

/**
 * Account abstraction over the cloud auth backend; [configured] is false when the build
 * has no cloud setup.
 */
interface CloudAuth {
    val configured: Boolean
    /**
     * Null means no signed-in user; CloudServices cancels any running sync on each emission and
     * starts a new one only for non-null users.
     */
    val user: StateFlow<CloudUser?>
    suspend fun signIn(email: String, password: String)
    suspend fun signUp(email: String, password: String)
    suspend fun signInWithGoogle(idToken: String)
    /** Asks the backend to send a password reset e-mail to [email]. */
    suspend fun sendPasswordReset(email: String)
    fun signOut()
}
