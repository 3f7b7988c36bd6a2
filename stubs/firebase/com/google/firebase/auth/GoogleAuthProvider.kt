/*
 * Stand-in for Firebase Auth's Google provider (a sign-in service: plain stand-in).
 */
package com.google.firebase.auth

object GoogleAuthProvider {
    /** The access token is not used by the stand-in. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
