// Stand-in for the unavailable Firebase Auth SDK (com.google.firebase:firebase-auth is not served here).
// A small working in-memory replacement with only the members the app calls: e-mail/password accounts
// (salted password hashes), auth-state listeners, password-reset requests and a plain Google-credential
// sign-in (the ID token is not verified; it names the Google account). One account backend per Firebase
// project id of the default FirebaseApp, kept for the life of the process. Calls return real
// com.google.android.gms.tasks.Task objects.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

/** A signed-in account as the app sees it. */
class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
)

/** Result of a successful sign-in or sign-up. */
interface AuthResult {
    val user: FirebaseUser?
}

/** A third-party credential; only Google credentials are made (see [GoogleAuthProvider]). */
class AuthCredential internal constructor(val provider: String, internal val idToken: String?, internal val accessToken: String?)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, idToken, accessToken)
}

/** Auth failure with the SDK's error code (e.g. ERROR_WRONG_PASSWORD) and message. */
open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(
        val uid: String,
        val email: String?,
        val displayName: String?,
        val salt: ByteArray,
        var passwordHash: ByteArray?,
        val googleAccount: String?,
    )

    private val lock = Any()
    private val accounts = ArrayList<Account>()
    private val resetRequests = ArrayList<String>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    @Volatile private var signedIn: FirebaseUser? = null

    val currentUser: FirebaseUser? get() = signedIn

    /** Like the SDK, the listener is called once on registration and after every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        return attempt {
            val normalized = email.trim().lowercase()
            if (!EMAIL.matches(normalized)) fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            if (password.length < 6) {
                fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
            }
            val account = synchronized(lock) {
                if (accounts.any { it.email == normalized }) {
                    fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
                }
                val salt = randomBytes(16)
                Account(newUid(), normalized, null, salt, hash(salt, password), null).also { accounts += it }
            }
            signIn(account)
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        return attempt {
            val normalized = email.trim().lowercase()
            if (!EMAIL.matches(normalized)) fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            val account = synchronized(lock) { accounts.firstOrNull { it.email == normalized } }
                ?: fail("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted.")
            val stored = account.passwordHash
            if (stored == null || !MessageDigest.isEqual(stored, hash(account.salt, password))) {
                fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
            }
            signIn(account)
        }
    }

    /** Records the reset request for an existing e-mail account (no mail can be sent from here). */
    fun sendPasswordResetEmail(email: String): Task<Void> {
        require(email.isNotEmpty()) { "Given String is empty or null" }
        return try {
            val normalized = email.trim().lowercase()
            if (!EMAIL.matches(normalized)) fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            synchronized(lock) {
                if (accounts.none { it.email == normalized }) {
                    fail("ERROR_USER_NOT_FOUND",
                        "There is no user record corresponding to this identifier. The user may have been deleted.")
                }
                resetRequests += normalized
            }
            Tasks.forResult<Void>(null)
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    /**
     * Plain stand-in for federated sign-in: the Google ID token (or access token) identifies the Google
     * account; the first sign-in creates its Firebase account, later ones with the same token reuse it.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = attempt {
        if (credential.provider != GoogleAuthProvider.PROVIDER_ID) {
            fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
        }
        val googleAccount = (credential.idToken ?: credential.accessToken)?.takeIf { it.isNotBlank() }
            ?: fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
        val account = synchronized(lock) {
            accounts.firstOrNull { it.googleAccount == googleAccount }
                ?: Account(newUid(), null, null, randomBytes(16), null, googleAccount).also { accounts += it }
        }
        signIn(account)
    }

    fun signOut() {
        signedIn = null
        notifyListeners()
    }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(account.uid, account.email, account.displayName)
        signedIn = user
        notifyListeners()
        return object : AuthResult { override val user: FirebaseUser? = user }
    }

    private fun notifyListeners() = listeners.forEach { it.onAuthStateChanged(this) }

    private fun <T> attempt(block: () -> T): Task<T> =
        try { Tasks.forResult(block()) } catch (e: FirebaseAuthException) { Tasks.forException(e) }

    private fun fail(code: String, message: String): Nothing = throw FirebaseAuthException(code, message)

    private fun hash(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run { update(salt); digest(password.toByteArray(Charsets.UTF_8)) }

    private fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    /** 28 characters from [A-Za-z0-9], the shape of Firebase uids. */
    private fun newUid(): String = buildString { repeat(28) { append(UID_CHARS[random.nextInt(UID_CHARS.length)]) } }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()
        private val instances = HashMap<String, FirebaseAuth>()

        /** The instance of the default FirebaseApp; throws IllegalStateException when it is not initialized. */
        @JvmStatic
        fun getInstance(): FirebaseAuth {
            val app = FirebaseApp.getInstance()
            val project = app.options.projectId ?: app.options.applicationId
            return synchronized(instances) { instances.getOrPut(project) { FirebaseAuth() } }
        }
    }
}
