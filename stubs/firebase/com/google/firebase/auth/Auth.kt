/*
 * Stand-in for the Firebase Auth Kotlin extension (a sign-in service: plain stand-in).
 */
package com.google.firebase.auth

import com.google.firebase.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
