/*
 * Wraps a Firebase auth state listener as a Compose effect result, so disposing the effect
 * unregisters that listener from Firebase.auth.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth

class AuthListenerDisposable(
    private val listener: FirebaseAuth.AuthStateListener
) : DisposableEffectResult {
    override fun dispose() {
        Firebase.auth.removeAuthStateListener(listener)
    }
}
