/*
 * Gives the app one entry point to its backend: live Firestore reads of a player's profile, daily
 * progress, reward claims, payout requests and the leaderboard, plus suspend calls that post JSON
 * to the play server through PulseApiClient and parse the replies into model objects. Each
 * Firestore flow maps snapshots to models and, on failure, reports the error through
 * logFlowErrorIfSignedIn before rethrowing it. Each server call runs inside apiResult, so a thrown
 * error becomes a failed Result while coroutine cancellation still propagates. Two mutable ids,
 * one for run starts and one for cash-outs, make a retried request reuse its id until the server
 * accepts it.
 */
package com.example.data.repository

import android.content.Context
import android.os.SystemClock
import com.example.R
import com.example.data.OperationType
import com.example.data.handleFirestoreError
import com.example.data.model.CashoutPart
import com.example.data.model.CashoutStatus
import com.example.data.model.CryptoPayoutTier
import com.example.data.model.DailyProgress
import com.example.data.model.FriendEntry
import com.example.data.model.LeaderboardEntry
import com.example.data.model.PayoutFeedItem
import com.example.data.model.PayoutRequest
import com.example.data.model.PlannedTarget
import com.example.data.model.RewardClaim
import com.example.data.model.RewardsDashboard
import com.example.data.model.RoundSyncSummary
import com.example.data.model.RunChallenge
import com.example.data.model.RunTap
import com.example.data.model.SeasonBoard
import com.example.data.model.SeasonRow
import com.example.data.model.SkillzBoard
import com.example.data.model.SkillzLevel
import com.example.data.model.SkillzRow
import com.example.data.model.SkillzRules
import com.example.data.model.SocialData
import com.example.data.model.UserProfile
import com.example.data.model.VaultRewardItem
import com.example.data.web3.RewardNetwork
import com.example.data.web3.WalletProvider
import com.example.data.web3.Web3WalletClient
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class GameRepository(
    internal val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth,
    val web3Client: Web3WalletClient = Web3WalletClient(),
) {
    /**
     * Built on the same FirebaseAuth as this repository, so server calls carry the token of the
     * same user that requireUserId checks.
     */
    internal val api = PulseApiClient(auth)
    internal val pendingPayouts = mutableMapOf<String, String>()

    /**
     * Picks the Firestore database by the id stored in string resources; auth and the wallet
     * client keep their defaults.
     */
    constructor(context: Context) : this(
        db = FirebaseFirestore.getInstance(context.applicationContext.getString(R.string.firestore_database_id))
    )

    /**
     * Throws IllegalStateException when nobody is signed in; observeLeaderboard calls it inside
     * its flow builder, so that failure surfaces when the flow is collected, not when it is
     * created.
     */
    internal fun requireUserId(): String {
        return auth.currentUser?.uid
            ?: error("User must be signed in with Google before accessing Firestore.")
    }

    /**
     * Cold flow: the snapshot listener starts only when collected, and each change to the user's
     * document emits a freshly mapped profile until the collector stops or an error ends the flow.
     */
    fun observeUserProfile(userId: String): Flow<UserProfile> = flow {
        val path = "users/$userId"
        emitAll(
            db.collection("users").document(userId)
                .snapshots()
                .map { snapshot -> snapshot.toUserProfile(userId) }
                .catch { error ->
                    logFlowErrorIfSignedIn(
                        error = error,
                        operationType = OperationType.GET,
                        path = path,
                        expectedUid = userId,
                    )
                    // Rethrowing after logging lets the collector see the failure; without it,
                    // catch would end the flow silently as if it had completed.
                    throw error
                }
        )
    }

    /**
     * A missing or unreadable document maps to an empty DailyProgress for the same dateKey, so
     * collectors get a value even before the day has any progress; the document id comes from
     * Journey.dailyDocumentId.
     */
    fun observeDailyProgress(userId: String, dateKey: String): Flow<DailyProgress> = flow {
        val documentId = Journey.dailyDocumentId(userId, dateKey)
        val path = "daily_progress/$documentId"
        emitAll(
            db.collection("daily_progress").document(documentId)
                .snapshots()
                .map { snapshot ->
                    snapshot.toDailyProgressOrNull(dateKey) ?: DailyProgress(dateKey = dateKey)
                }
                .catch { error ->
                    logFlowErrorIfSignedIn(
                        error = error,
                        operationType = OperationType.GET,
                        path = path,
                        expectedUid = userId,
                    )
                    throw error
                }
        )
    }

    /**
     * Lists every reward_claims document whose userId matches; documents that fail to map are
     * dropped by mapNotNull rather than failing the whole list.
     */
    fun observeRewardClaims(userId: String): Flow<List<RewardClaim>> = flow {
        val collectionPath = "reward_claims"
        emitAll(
            db.collection(collectionPath)
                .whereEqualTo("userId", userId)
                .snapshots()
                .map { snapshot -> snapshot.documents.mapNotNull { it.toRewardClaimOrNull() } }
                .catch { error ->
                    logFlowErrorIfSignedIn(
                        error = error,
                        operationType = OperationType.LIST,
                        path = collectionPath,
                        expectedUid = userId,
                    )
                    throw error
                }
        )
    }

    /**
     * Same filter and drop-on-parse-failure rule as observeRewardClaims, applied to
     * payout_requests.
     */
    fun observePayoutRequests(userId: String): Flow<List<PayoutRequest>> = flow {
        val collectionPath = "payout_requests"
        emitAll(
            db.collection(collectionPath)
                .whereEqualTo("userId", userId)
                .snapshots()
                .map { snapshot -> snapshot.documents.mapNotNull { it.toPayoutRequestOrNull() } }
                .catch { error ->
                    logFlowErrorIfSignedIn(
                        error = error,
                        operationType = OperationType.LIST,
                        path = collectionPath,
                        expectedUid = userId,
                    )
                    throw error
                }
        )
    }

    /**
     * Returns at most limitCount rows (25 by default), highest bestScore first; the range filter
     * on the same field keeps only documents whose bestScore is a number of at least 0. The
     * signed-in uid is used only so errors are logged for the current user.
     */
    fun observeLeaderboard(limitCount: Long = 25): Flow<List<LeaderboardEntry>> = flow {
        val userId = requireUserId()
        val collectionPath = "leaderboard"

        emitAll(
            db.collection(collectionPath)
                .whereGreaterThanOrEqualTo("bestScore", 0L)
                .orderBy("bestScore", Query.Direction.DESCENDING)
                .limit(limitCount)
                .snapshots()
                .map { snapshot -> snapshot.documents.mapNotNull { it.toLeaderboardEntryOrNull() } }
                .catch { error ->
                    logFlowErrorIfSignedIn(
                        error = error,
                        operationType = OperationType.LIST,
                        path = collectionPath,
                        expectedUid = userId,
                    )
                    throw error
                }
        )
    }

    // Runs the block and wraps its outcome; cancellation is passed on, other
    // exceptions become a failed Result.
    private suspend fun <T> apiResult(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            // A cancelled caller must stop, not receive a failure Result it might act on.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    // ---- Server-authoritative play. Every game call goes through the play
    // server; a failure comes back in the Result instead of being ignored.

    suspend fun ensurePlayerProfile(): Result<Unit> = apiResult {
        // The reply body is ignored; only an exception thrown by post, such as a non-2xx reply,
        // turns into a failure.
        api.post("v1/profile")
        Unit
    }

    // Retries reuse the start session id; it is cleared once a start is accepted.
    // Skillz runs ask for a skillz start with the level; blitz keeps the
    // modeless body.
    private var pendingStartId: String? = null
    /**
     * Time when pendingStartId was created, on the elapsedRealtime clock, which keeps counting in
     * sleep and does not jump when the wall clock is changed.
     */
    private var pendingStartAt: Long = 0
    suspend fun startRun(
        mode: String = "blitz",
        level: Int? = null,
    ): Result<RunChallenge> = apiResult {
        // A start id is single-use. Reuse one only briefly so a dropped
        // response cannot duplicate a fresh attempt; after that, a new
        // attempt gets a new id instead of colliding with the old rules.
        val now = SystemClock.elapsedRealtime()
        // A new id is made when there is none or the current one is at least 120 000 ms old.
        // Example: a retry 30 s after a failed start reuses the id; a retry 150 s later gets a new
        // one.
        if (pendingStartId == null || now - pendingStartAt >= 120_000L) {
            pendingStartId = UUID.randomUUID().toString()
            pendingStartAt = now
        }
        val body = JSONObject().put("sessionId", pendingStartId)
        // Both mode skillz and a level are needed for a skillz start; skillz without a level sends
        // the modeless body and is checked against the 20 000 ms blitz duration.
        if (mode == "skillz" && level != null) {
            body.put("mode", "skillz").put("level", level)
        }
        val resp = api.post("v1/runs/start", body)
        val expectedDuration = if (mode == "skillz" && level != null) {
            SkillzRules.durationMs(level)
        } else 20_000L
        // The reply must carry the one rulesVersion this client knows and exactly the duration it
        // expects; any mismatch throws IllegalStateException, a failed Result, instead of playing
        // a plan with other timing.
        check(resp.getString("rulesVersion") == "pulse-plan-v1" &&
            resp.getLong("durationMs") == expectedDuration
        ) { "Update Oxyon Blitz to play these rules." }
        // getJSONArray, getInt, getLong and getString throw on a missing or mistyped field, so one
        // malformed target fails the whole start.
        val plan = resp.getJSONArray("plan")
        // durationMs is the local expectation, already checked equal to the server's value; mode
        // is reduced to skillz or blitz and level is kept only for skillz. The start id is cleared
        // only after the plan parses, so a failed check or parse keeps it for a retry inside the
        // window.
        RunChallenge(
            sessionId = resp.getString("sessionId"),
            plan = (0 until plan.length()).map { i ->
                val t = plan.getJSONObject(i)
                PlannedTarget(
                    spawnId = t.getInt("spawnId"),
                    index = t.getInt("index"),
                    kind = t.getString("kind"),
                    atMs = t.getLong("atMs"),
                    expiresAtMs = t.getLong("expiresAtMs"),
                )
            },
            durationMs = expectedDuration,
            mode = if (mode == "skillz") "skillz" else "blitz",
            level = if (mode == "skillz") level else null,
        ).also { pendingStartId = null }
    }

    /**
     * Delegates to completeRunRequest, passing this repository; apiResult wraps whatever it
     * returns or throws.
     */
    suspend fun completeRun(sessionId: String, taps: List<RunTap>): Result<RoundSyncSummary> =
        apiResult { completeRunRequest(taps, this, sessionId) }

    // ---- Web3 rewards ---------------------------------------------------

    suspend fun loadRewards(): Result<RewardsDashboard> = apiResult {
        // Present, non-null values only; anything else reads as null.
        fun JSONObject?.nullableLong(key: String): Long? =
            if (this != null && has(key) && !isNull(key)) optLong(key) else null

        // Bracket the request so the server clock offset is measured
        // against the midpoint of the round trip.
        val requestSentMs = System.currentTimeMillis()
        val response = api.post("v1/rewards")
        val requestReceivedMs = System.currentTimeMillis()
        // Missing sub-objects read as null and each field then takes its default: 0, false, 20 000
        // cap points, 500 minimum cash-out points and network sequence.
        val cashable = response.optJSONObject("cashable")
        // No cashable object or no parts array gives an empty parts list.
        val parts = cashable?.optJSONArray("parts") ?: JSONArray()
        // isNull is true for both an explicit JSON null and an absent key, so either leaves next
        // null and every nextMultiplier field at null or 0.
        val next = if (response.isNull("nextMultiplier")) null
            else response.optJSONObject("nextMultiplier")
        val today = response.optJSONObject("today")
        val eligibility = response.optJSONObject("eligibility")
        // Same null rule as nextMultiplier; lastCashout stays null unless an object is present.
        val last = if (response.isNull("lastCashout")) null
            else response.optJSONObject("lastCashout")
        // clockOffsetMs is serverTimeMs minus the round-trip midpoint. Example: sent at 1 000,
        // received at 1 200, server time 1 400 gives a midpoint of 1 100 and an offset of 300.
        // Without serverTimeMs the midpoint itself is the default, so the offset is 0.
        RewardsDashboard(
            payoutsOpen = response.optBoolean("payoutsOpen"),
            network = response.optString("network", "sequence"),
            heldPoints = response.optLong("heldPoints"),
            cashablePoints = cashable?.optLong("points") ?: 0L,
            cashableMillionths = cashable?.optLong("amountMillionths") ?: 0L,
            nextCashableAtMs = response.nullableLong("nextCashableAtMs"),
            cashableParts = (0 until parts.length()).map { i ->
                val p = parts.getJSONObject(i)
                // Each part carries its amount under the key millionths, while other amounts in
                // this reply use amountMillionths.
                CashoutPart(
                    points = p.optLong("points"),
                    multiplier = p.optInt("multiplier"),
                    amountMillionths = p.optLong("millionths"),
                )
            },
            nextMultiplier = next?.optInt("multiplier"),
            nextMultiplierAtMs = next.nullableLong("atMs"),
            nextMultiplierPoints = next?.optLong("points") ?: 0L,
            todayHeldPoints = today?.optLong("heldPoints") ?: 0L,
            dailyCapPoints = today?.optLong("capPoints") ?: 20_000L,
            minCashoutPoints = response.optLong("minCashoutPoints", 500L),
            eligible = eligibility?.optBoolean("eligible") ?: false,
            walletClaimed = eligibility?.optBoolean("walletClaimed") ?: false,
            accountAgeOk = eligibility?.optBoolean("ageOk") ?: false,
            unlocksAtMs = eligibility?.optLong("unlocksAtMs") ?: 0L,
            runsNeeded = eligibility?.optInt("runsNeeded") ?: 0,
            discordVerified = eligibility?.optBoolean("discordVerified") ?: false,
            fastTrack = eligibility?.optBoolean("fastTrack") ?: false,
            firstPayoutReviewed =
                eligibility?.optBoolean("firstPayoutReviewed") ?: false,
            nextPayoutRunMs = response.optLong("nextPayoutRunMs"),
            lastCashout = last?.let {
                // Absent string fields in the last cash-out read as empty strings, and absent
                // numbers as 0.
                CashoutStatus(
                    id = it.optString("id"),
                    status = it.optString("status"),
                    amountMillionths = it.optLong("amountMillionths"),
                    scheduledAtMs = it.optLong("scheduledAtMs"),
                    needsReview = it.optBoolean("needsReview"),
                    network = it.optString("network"),
                    txHash = it.optString("txHash"),
                )
            },
            clockOffsetMs = response.optLong(
                "serverTimeMs",
                (requestSentMs + requestReceivedMs) / 2,
            ) - (requestSentMs + requestReceivedMs) / 2,
        )
    }

    /** Public feed of recent payouts. */
    suspend fun loadPayoutFeed(): Result<List<PayoutFeedItem>> = apiResult {
        // A reply without items gives an empty list; each item's missing fields read as empty
        // strings or 0.
        val response = api.post("v1/payout-feed")
        val items = response.optJSONArray("items") ?: JSONArray()
        (0 until items.length()).map { i ->
            val item = items.getJSONObject(i)
            PayoutFeedItem(
                wallet = item.optString("wallet"),
                amountMillionths = item.optLong("amountMillionths"),
                network = item.optString("network"),
                paidAtMs = item.optLong("paidAtMs"),
            )
        }
    }

    // Retries reuse the request id until a cash-out is accepted, mirroring
    // the start-session rule.
    private var pendingCashoutId: String? = null
    suspend fun cashOut(): Result<Long> = apiResult {
        // A retry reuses the stored id. The id is cleared only after post returns, so any thrown
        // failure keeps it for the next attempt; unlike the start id it has no age limit.
        val requestId = pendingCashoutId ?: UUID.randomUUID().toString().also { pendingCashoutId = it }
        val body = JSONObject().put("requestId", requestId)
        val response = api.post("v1/payouts", body)
        pendingCashoutId = null
        // Amount reported by the server, or 0 when the reply omits it.
        response.optLong("amountMillionths")
    }

    /**
     * The reply's own level and period win, falling back to the requested ones when absent.
     */
    suspend fun loadSkillzBoard(level: Int, period: String): Result<SkillzBoard> = apiResult {
        val body = JSONObject().put("level", level).put("period", period)
        val response = api.post("v1/skillz/board", body)
        val top = response.optJSONArray("top") ?: JSONArray()
        val ladder = response.optJSONArray("ladder") ?: JSONArray()
        // myRank is null when me is absent or its rank is null or missing, so an unranked player
        // differs from rank 0.
        val me = response.optJSONObject("me")
        SkillzBoard(
            level = response.optInt("level", level),
            period = response.optString("period", period),
            durationMs = response.optLong("durationMs"),
            passScore = response.optInt("passScore"),
            endsAtMs = runCatching {
                // endsAt must be UTC with exactly three millisecond digits and a trailing Z; a
                // missing, null or differently shaped value makes endsAtMs 0 instead of failing
                // the board.
                java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US,
                ).apply {
                    // The Z is matched as a literal, so the UTC zone must be set here or the
                    // device's zone would be applied.
                    timeZone = java.util.TimeZone.getTimeZone("UTC")
                }.parse(response.getString("endsAt"))!!.time
            }.getOrDefault(0L),
            top = (0 until top.length()).map { i ->
                val r = top.getJSONObject(i)
                // Rows without a name or badge get Player and prism.
                SkillzRow(
                    rank = r.optInt("rank"),
                    userId = r.optString("userId"),
                    displayName = r.optString("displayName", "Player"),
                    avatarBadge = r.optString("avatarBadge", "prism"),
                    best = r.optLong("best"),
                    runs = r.optLong("runs"),
                    private = r.optBoolean("private"),
                )
            },
            myBest = me?.optLong("best") ?: 0L,
            myRuns = me?.optLong("runs") ?: 0L,
            myRank = if (me == null || me.isNull("rank")) null else me.optInt("rank"),
            ladder = (0 until ladder.length()).map { i ->
                val l = ladder.getJSONObject(i)
                // Ladder entries with missing fields read as 0 or locked.
                SkillzLevel(
                    level = l.optInt("level"),
                    durationMs = l.optLong("durationMs"),
                    passScore = l.optInt("passScore"),
                    unlocked = l.optBoolean("unlocked"),
                    best = l.optLong("best"),
                )
            },
        )
    }

    /**
     * Same parsing rules as loadSkillzBoard: endsAt falls back to 0, awardPlaces defaults to 10,
     * and both award fields are null when no award object is present.
     */
    suspend fun loadSeason(): Result<SeasonBoard> = apiResult {
        val response = api.post("v1/season")
        val top = response.optJSONArray("top") ?: JSONArray()
        val me = response.optJSONObject("me")
        val award = response.optJSONObject("award")
        SeasonBoard(
            seasonKey = response.optString("seasonKey"),
            endsAtMs = runCatching {
                java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US,
                ).apply {
                    timeZone = java.util.TimeZone.getTimeZone("UTC")
                }.parse(response.getString("endsAt"))!!.time
            }.getOrDefault(0L),
            awardPlaces = response.optInt("awardPlaces", 10),
            top = (0 until top.length()).map { i ->
                val r = top.getJSONObject(i)
                SeasonRow(
                    rank = r.optInt("rank"),
                    userId = r.optString("userId"),
                    displayName = r.optString("displayName", "Player"),
                    avatarBadge = r.optString("avatarBadge", "prism"),
                    seasonBest = r.optLong("seasonBest"),
                    rounds = r.optLong("rounds"),
                    private = r.optBoolean("private"),
                )
            },
            myBest = me?.optLong("seasonBest") ?: 0L,
            myRounds = me?.optLong("rounds") ?: 0L,
            myRank = if (me == null || me.isNull("rank")) null else me.optInt("rank"),
            awardPlace = award?.optInt("place"),
            awardSeasonKey = award?.optString("seasonKey"),
        )
    }

    // ---- Wallet linking -------------------------------------------------

    suspend fun connectWallet(
        rawAddress: String,
        provider: WalletProvider,
        network: RewardNetwork,
    ): Result<Unit> = apiResult { connectWalletRequest(network, this, rawAddress, provider) }

    // Only checks the chosen network locally; nothing is sent to the server.
    suspend fun updatePreferredNetwork(network: RewardNetwork): Result<Unit> = apiResult {
        // Throws IllegalArgumentException for any network but XL1, which apiResult turns into a
        // failed Result.
        checkRewardNetwork(network)
    }

    suspend fun disconnectWallet(): Result<Unit> = apiResult {
        // Unlinking posts an empty address and provider none to v1/wallet.
        val body = JSONObject().put("address", "").put("provider", "none")
        api.post("v1/wallet", body)
        Unit
    }

    /** Starts wallet verification and returns the hosted handoff URL. */
    suspend fun startWalletVerification(): Result<String> = apiResult {
        // getString throws when handoffUrl is missing, so such a reply becomes a failure rather
        // than an empty URL.
        api.post("v1/wallet/verify/start").getString("handoffUrl")
    }

    /**
     * The body calls a requestCryptoPayout that takes the network first, so it cannot resolve to
     * this method; apiResult wraps its result.
     */
    suspend fun requestCryptoPayout(
        tier: CryptoPayoutTier,
        network: RewardNetwork,
    ): Result<PayoutRequest> = apiResult { requestCryptoPayout(network, tier) }

    suspend fun claimDailyChallenge(challengeId: String): Result<Unit> = apiResult {
        val body = JSONObject().put("challengeId", challengeId)
        api.post("v1/daily/claim", body)
        Unit
    }

    suspend fun redeemVaultReward(reward: VaultRewardItem): Result<Unit> = apiResult {
        val body = JSONObject().put("badgeId", reward.badgeId)
        api.post("v1/badges/redeem", body)
        Unit
    }

    /**
     * Badge, display name and friends-only changes all post to v1/profile/update, each sending
     * only its own field.
     */
    suspend fun equipBadge(badgeId: String): Result<Unit> = apiResult {
        val body = JSONObject().put("badgeId", badgeId)
        api.post("v1/profile/update", body)
        Unit
    }

    /**
     * The name is sent as given; a rejection code comes back as the failure message built by
     * friendlyError.
     */
    suspend fun updateDisplayName(rawName: String): Result<Unit> = apiResult {
        val body = JSONObject().put("displayName", rawName)
        api.post("v1/profile/update", body)
        Unit
    }

    /** Requests deletion of the signed-in account and returns the server's status. */
    suspend fun deleteAccount(): Result<String> = apiResult {
        // The body carries the DELETE confirmation; the status reads as requested when the reply
        // has none.
        val body = JSONObject().put("confirm", "DELETE")
        api.post("v1/account/delete", body).optString("status", "requested")
    }

    /** Reports a player's public name; the report is judged server-side. */
    suspend fun reportPlayerTag(reportedUserId: String, reason: String): Result<String> =
        apiResult { reportPlayerTagRequest(reportedUserId, reason) }

    // ---- Social ---------------------------------------------------------

    suspend fun loadSocial(): Result<SocialData> = apiResult {
        // Its reply is discarded, and a failure here ends the load before the list call is made.
        api.post("v1/friends/code") // ensure the user has a code
        val response = api.post("v1/friends/list")
        val friends = response.optJSONArray("friends") ?: JSONArray()
        val blocked = response.optJSONArray("blockedUserIds") ?: JSONArray()
        // friendsOnly reads as false when absent; friends without a name or badge get Player and
        // prism.
        SocialData(
            friendCode = response.optString("friendCode"),
            friendsOnly = response.optBoolean("friendsOnly", false),
            blockedUserIds = (0 until blocked.length()).map { blocked.getString(it) },
            friends = (0 until friends.length()).map { i ->
                val f = friends.getJSONObject(i)
                FriendEntry(
                    userId = f.optString("userId"),
                    displayName = f.optString("displayName", "Player"),
                    avatarBadge = f.optString("avatarBadge", "prism"),
                    bestScore = f.optLong("bestScore"),
                    gamesPlayed = f.optLong("gamesPlayed"),
                )
            },
        )
    }

    suspend fun addFriend(code: String): Result<String> = apiResult {
        val body = JSONObject().put("code", code.trim())
        // The code is trimmed before sending. Returns the added friend's display name, or an empty
        // string when the reply has no friend object.
        api.post("v1/friends/add", body).optJSONObject("friend")?.optString("displayName") ?: ""
    }

    suspend fun removeFriend(userId: String): Result<Unit> = apiResult {
        val body = JSONObject().put("userId", userId)
        api.post("v1/friends/remove", body)
        Unit
    }

    suspend fun setBlocked(userId: String, block: Boolean): Result<Unit> = apiResult {
        // One route handles both blocking and unblocking, selected by block.
        val body = JSONObject().put("userId", userId).put("block", block)
        api.post("v1/blocks", body)
        Unit
    }

    suspend fun setFriendsOnly(friendsOnly: Boolean): Result<Unit> = apiResult {
        val body = JSONObject().put("friendsOnly", friendsOnly)
        api.post("v1/profile/update", body)
        Unit
    }

    // Reports a flow failure only while the same user is still signed in;
    // plain cancellation without a Firestore cause is ignored.
    internal fun logFlowErrorIfSignedIn(
        error: Throwable,
        operationType: OperationType,
        path: String,
        expectedUid: String,
    ) {
        // Walks the cause chain, so a FirebaseFirestoreException wrapped inside another exception
        // is still found.
        val firestoreError = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // A cancellation that wraps a Firestore error is still logged.
        if (firestoreError == null && error is CancellationException) {
            return
        }
        // A Throwable that is not an Exception and has no Firestore cause is not logged.
        val exceptionToLog: Exception? = firestoreError ?: (error as? Exception)
        if (exceptionToLog != null) {
            // Errors from a listener whose user is no longer the signed-in one are dropped.
            if (auth.currentUser?.uid == expectedUid) {
                handleFirestoreError(exceptionToLog, operationType, path)
            }
        }
    }

}


/**
 * Four fixed report reason codes, kept as a top-level list.
 */
val REPORT_REASONS = listOf("offensive", "impersonation", "personal_info", "other")
