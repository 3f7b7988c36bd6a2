/*
 * Stand-in for Firebase Auth's signed-in user (a sign-in service: plain stand-in). Its ID token is
 * the stand-in token for its uid (see StandInTokens.kt).
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String) {

    /** The token never expires here, so forceRefresh changes nothing. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult(standInTokenForUid(uid)))
}
