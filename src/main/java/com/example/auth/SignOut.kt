package com.example.auth

import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Signs out of Firebase, which brings back the AuthScreen, and clears the Credential Manager state
 * so the next sign-in offers the account choice again. The clearing starts at once, before the
 * screen that owns [scope] leaves composition; a failure there is only logged.
 */
fun signOut(credentialManager: CredentialManager, scope: CoroutineScope) {
    Firebase.auth.signOut()
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("PulseBlitz", "Clearing the credential state failed", e)
        }
    }
}
