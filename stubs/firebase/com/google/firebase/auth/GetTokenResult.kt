/*
 * Stand-in for Firebase Auth's ID token result (a sign-in service: plain stand-in).
 */
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
