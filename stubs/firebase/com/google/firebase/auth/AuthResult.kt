/*
 * Stand-in for Firebase Auth's sign-in result (a sign-in service: plain stand-in).
 */
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
