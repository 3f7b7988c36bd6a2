/*
 * Stand-in for Firebase Auth's credential (a sign-in service: plain stand-in): the Google ID token
 * handed to FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth

class AuthCredential internal constructor(internal val idToken: String?)
