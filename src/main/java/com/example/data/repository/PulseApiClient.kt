/*
 * Sends authenticated JSON POST requests to the play server and maps its error codes to
 * player-facing messages. post checks the base URL, fetches the signed-in user's Firebase ID
 * token, then runs the blocking OkHttp call on the IO dispatcher. A non-2xx reply throws an
 * IllegalStateException whose message comes from friendlyError, and GameRepository's apiResult
 * turns it into a failed Result.
 */
package com.example.data.repository

import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PulseApiClient(private val auth: FirebaseAuth) {
    /**
     * Redirects are not followed, so a 3xx reply is returned as is and fails as non-2xx without
     * sending the token elsewhere; each call, body read included, is capped at 20 seconds.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun post(route: String, body: JSONObject = JSONObject()): JSONObject {
        val base = "https://service.example".toHttpUrlOrNull()
        // Only send the ID token to a plain HTTPS base URL without credentials, query or fragment.
        check(base != null && base.isHttps && base.username.isEmpty() && base.password.isEmpty() &&
                base.query == null && base.fragment == null) {
            "Oxyon Blitz service is not configured yet."
        }
        // getIdToken(false) reuses a cached token unless it has expired; a missing user or token
        // throws before any request is sent.
        val token = auth.currentUser?.getIdToken(false)?.await()?.token
            ?: error("Sign in to save verified rewards.")
        return withContext(Dispatchers.IO) {
            // Leading slashes are stripped, so /v1/rewards and v1/rewards reach the same path;
            // addPathSegments splits on the slashes that remain.
            val url = base.newBuilder().addPathSegments(route.trimStart('/')).build()
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response even when parsing or the error call throws.
            client.newCall(request).execute().use { response ->
                // An empty body reads as {}; a body that is not JSON reads as {} on a non-2xx only.
                val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }
                    .getOrElse { if (response.isSuccessful) throw it else JSONObject() }
                if (!response.isSuccessful) {
                    // A non-2xx response without a JSON "error" field reports "service_unavailable".
                    error(friendlyError(json.optString("error", "service_unavailable")))
                }
                json
            }
        }
    }
}

/**
 * Unknown codes become readable text: service_unavailable, the default from post, becomes Service
 * unavailable.
 */
fun friendlyError(code: String): String = when (code) {
    "account_deletion_pending" -> "This account is being deleted."
    "confirmation_required" -> "Confirm deletion to continue."
    "wallet_ownership_required" -> "Claim your wallet with Oxyon Wallet first. Typing an address isn't enough."
    "wallet_required" -> "Add your XL1 wallet in the Vault first."
    "cashout_already_pending" -> "You already have a cash-out on its way. Check the timer in the Vault."
    "cashout_below_minimum" -> "You need at least 0.5 XL1 held for 24 hours to cash out."
    "cashout_needs_runs" -> "Play 10 verified runs to unlock cash-out (or verify with the GeoHackers Discord bot)."
    "cashout_account_too_new" -> "Cash-out unlocks when your account is 14 days old (or verify with the GeoHackers Discord bot)."
    "payouts_not_active" -> "Payouts may be off for now, but your points are held and their HODL multiplier keeps growing, so it's a fair trade."
    "tag_length" -> "Player tags must be 3 to 24 characters."
    "tag_characters" -> "Use letters, numbers, spaces, dots, dashes or underscores."
    "tag_link" -> "Player tags can't contain links."
    "tag_reserved" -> "That tag looks like an official or staff name. Please choose another."
    "tag_not_allowed" -> "That tag isn't allowed. Please choose another."
    "tag_personal_info" -> "Don't put phone numbers or other personal details in your tag."
    "friend_code_invalid" -> "Friend codes are 8 letters and numbers."
    "friend_code_not_found" -> "No player found with that code."
    "friend_self" -> "That's your own code. Share it with a friend instead."
    "friend_limit" -> "Friend list is full (200 friends)."
    "block_limit" -> "You've reached the block limit (500 players)."
    "report_limit" -> "You've reached today's report limit. Thanks for helping."
    "report_self" -> "You can't report your own tag."
    "report_target_private" -> "That player's tag is private, so there's nothing to report."
    "report_target_not_found" -> "That player is no longer on the leaderboard."
    "block_target_not_found" -> "That player no longer exists."
    "social_self" -> "You can't do that to yourself."
    else -> code.replace('_', ' ').replaceFirstChar { it.uppercase() }
}
