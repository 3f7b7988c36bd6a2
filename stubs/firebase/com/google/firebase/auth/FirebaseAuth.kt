/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here): a sign-in
 * service, plain stand-in. It signs in with a Google ID token credential, keeps the signed-in user
 * in memory for the life of the process and issues the ID token the game-server stand-in accepts
 * (see StandInTokens.kt).
 */
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    /** Told of every sign-in and sign-out, on the main thread. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Like Firebase, the listener is also told the current state right after it is added. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        onMainThread { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /**
     * Signs in the account named by the credential's Google ID token; the uid is derived from that
     * account, so the same account always gets the same uid.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val account = credential.idToken?.let(::googleAccountOf)
            ?: return Tasks.forException(FirebaseException("The supplied auth credential is malformed."))
        val user = FirebaseUser(standInUidForAccount(account))
        currentUser = user
        notifyListeners()
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    // The listeners added by now are told, unless removed before the main thread gets to them.
    private fun notifyListeners() {
        val targets = listeners.toList()
        onMainThread { targets.filter { it in listeners }.forEach { it.onAuthStateChanged(this) } }
    }

    private fun onMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
