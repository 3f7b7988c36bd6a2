/*
 * The token contract of the Firebase Auth stand-in (a sign-in service: plain stand-in), shared
 * with the game-server stand-in: a Google account gets the uid "u" + the first 20 hex digits of
 * the SHA-256 of its account id (the ID token's "sub"), and that user's Firebase ID token is
 * "standin-token:" + uid.
 */
package com.google.firebase.auth

import android.util.Base64
import java.security.MessageDigest
import org.json.JSONObject

private const val TOKEN_PREFIX = "standin-token:"

fun standInUidForAccount(accountId: String): String =
    "u" + MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray())
        .joinToString("") { "%02x".format(it) }
        .take(20)

fun standInTokenForUid(uid: String): String = TOKEN_PREFIX + uid

/** The uid named by a stand-in Firebase ID token, or null when the string is not one. */
fun standInUidForToken(idToken: String): String? =
    idToken.takeIf { it.startsWith(TOKEN_PREFIX) }?.removePrefix(TOKEN_PREFIX)?.takeIf { it.isNotEmpty() }

/** The account id ("sub") inside a Google ID token (a JWT), or null when it has none. */
internal fun googleAccountOf(idToken: String): String? =
    runCatching {
        val payload = Base64.decode(idToken.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        JSONObject(String(payload)).optString("sub")
    }.getOrNull()?.takeIf { it.isNotEmpty() }
