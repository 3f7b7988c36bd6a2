// The game server behind PulseApiClient (a game's server: plain stand-in).
// Served over HTTPS by StandInServer at https://service.example/v1/...: the caller is the user of the
// Bearer token "standin-token:<uid>"; it keeps per-user state in memory, computes each answer from
// the request and that state, and writes the documents the app observes (users, leaderboard,
// daily_progress, reward_claims, payout_requests) into the Firestore stand-in.
// Host settings: clock (the server's time), payoutsOpen, refuseStarts, newPlayerName.
package com.example.standin

import com.example.data.model.GameCatalog
import com.example.data.model.PRIVATE_PLAYER_TAG
import com.example.data.model.RewardEconomy
import com.example.data.model.SkillzRules
import com.example.data.repository.Journey
import com.example.data.repository.REPORT_REASONS
import com.google.firebase.Timestamp
import com.google.firebase.auth.standInTokenForUid
import com.google.firebase.auth.standInUidForToken
import com.google.firebase.firestore.FirebaseFirestore
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.IsoFields
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps every player, run, session and payout in this object's own maps and lists, so all of it is
 * lost on reset or when the process ends; each change is also written into Firestore documents.
 * Time comes only from clock, so tests can move it forward by days at once. Due payouts are
 * settled lazily: settlePayouts runs at the start of each handle call, so a payout whose hour has
 * passed stays queued in Firestore until the next request arrives. Its txHash is the SHA-256 of
 * the payout id, not the hash of a transaction on a real network.
 */
object GameServerStandIn {
    /** The server's clock (ms since the epoch); tests move it to age accounts, holdings and payouts. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }
    /** Answered as payoutsOpen; when false, cash-outs fail with payouts_not_active. */
    @Volatile var payoutsOpen = true
    /** When set, runs/start is refused with this error code. */
    @Volatile var refuseStarts: String? = null
    /** The player tag a new profile gets. */
    @Volatile var newPlayerName: (uid: String) -> String = { "Pulse Player" }

    private const val HOUR = 3_600_000L
    private const val DAY = 24 * HOUR
    private const val DAILY_CAP = 20_000L
    private const val MIN_CASHOUT = 500L
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val HOLD_STEPS = listOf(DAY to 1, 3 * DAY to 2, 7 * DAY to 5, 30 * DAY to 7)
    private val LINK = Regex("(?i)(https?|www\\.|://|\\.(com|net|org|io|gg|xyz|app|me|co)\\b)")
    private val RESERVED = Regex("(?i)\\b(admin|administrator|moderator|mod|staff|official|support|system)\\b")
    private val random = SecureRandom()

    class Fail(val status: Int, val code: String) : Exception(code)
    private fun fail(code: String, status: Int = 400): Nothing = throw Fail(status, code)

    private class Spawn(val id: Int, val index: Int, val kind: String, val atMs: Long, val expiresAtMs: Long)
    private class Session(val id: String, val uid: String, val mode: String, val level: Int?, val durationMs: Long, val plan: List<Spawn>) {
        var result: JSONObject? = null
    }
    private class RunRec(val uid: String, val mode: String, val level: Int?, val score: Long, val seasonKey: String)
    private class Lot(val points: Long, val atMs: Long)
    private class Daily(val uid: String, val dateKey: String, val createdAt: Long) {
        var rounds = 0L; var best = 0L; var combo = 0L; val claimed = mutableListOf<String>()
    }
    private class Payout(
        val id: String, val uid: String, val requestId: String, val kind: String, val wallet: String,
        val points: Long, val millionths: Long, val scheduledAtMs: Long, val createdAtMs: Long, val tierId: String = "",
    ) {
        var status = "queued"; var txHash = ""; var paidAtMs = 0L
    }
    private class Player(val uid: String, val createdAt: Long, var name: String, val code: String) {
        var badge = "prism"; var gems = 0L; var totalGems = 0L; var bestScore = 0L; var games = 0L; var bestCombo = 0L
        val badges = mutableListOf("prism"); var wallet = ""; var provider = "none"; var walletVerified = false
        val blocked = mutableListOf<String>(); val friends = mutableListOf<String>(); var friendsOnly = false
        var streakCur = 0L; var streakBest = 0L; var streakDay = ""; var savers = 0L
        var skillzUnlocked = 1; val lots = mutableListOf<Lot>(); val heldByDay = mutableMapOf<String, Long>()
    }

    private var databaseId: String? = null
    private val players = LinkedHashMap<String, Player>()
    private val sessions = HashMap<String, Session>()
    private val runs = mutableListOf<RunRec>()
    private val daily = HashMap<String, Daily>()
    private val claims = HashMap<String, String>() // reward_claims id -> uid
    private val payouts = mutableListOf<Payout>()
    private val reports = HashSet<String>()
    private val awards = HashSet<String>()
    private val handoffs = HashMap<String, Triple<String, String, Long>>() // token -> uid, address, expiry

    /** Forgets every player, resets the host settings and empties the Firestore database [firestoreDatabaseId]. */
    @Synchronized fun reset(firestoreDatabaseId: String?) {
        databaseId = firestoreDatabaseId
        players.clear(); sessions.clear(); daily.clear(); claims.clear(); handoffs.clear()
        runs.clear(); payouts.clear(); reports.clear(); awards.clear()
        clock = { System.currentTimeMillis() }; payoutsOpen = true; refuseStarts = null; newPlayerName = { "Pulse Player" }
        firestoreDatabaseId?.let { FirebaseFirestore.getInstance(it).clearPersistence() }
    }

    class Reply(val status: Int, val body: String, val contentType: String = "application/json")

    private val routes: Map<String, (Player, JSONObject, Long) -> JSONObject> = mapOf(
        "v1/profile" to { p, _, _ -> profileJson(p) },
        "v1/runs/start" to ::startRun, "v1/runs/complete" to ::completeRun,
        "v1/rewards" to ::rewards, "v1/payout-feed" to { _, _, _ -> payoutFeed() }, "v1/payouts" to ::payout,
        "v1/skillz/board" to ::skillzBoard, "v1/season" to ::season,
        "v1/wallet" to ::wallet, "v1/wallet/verify/start" to ::verifyStart,
        "v1/daily/claim" to ::dailyClaim, "v1/badges/redeem" to ::redeem, "v1/profile/update" to ::updateProfile,
        "v1/account/delete" to ::deleteAccount, "v1/reports" to ::report,
        "v1/friends/code" to { p, _, _ -> JSONObject().put("friendCode", p.code) },
        "v1/friends/list" to { p, _, _ -> friendsList(p) }, "v1/friends/add" to ::addFriend,
        "v1/friends/remove" to ::removeFriend, "v1/blocks" to ::block,
    )

    /** Serves one HTTP request (what StandInServer hands over). */
    @Synchronized fun handle(method: String, path: String, authorization: String?, body: String): Reply = try {
        val now = clock()
        settlePayouts(now)
        val route = path.substringBefore('?').trim('/')
        when {
            method == "GET" && route.startsWith("wallet/verify/") -> verifyHandoff(route.substringAfterLast('/'), now)
            method != "POST" || route !in routes -> Reply(404, err("not_found"))
            else -> {
                val uid = authorization?.takeIf { it.startsWith("Bearer ") }?.let { standInUidForToken(it.removePrefix("Bearer ")) }
                    ?: fail("unauthenticated", 401)
                val json = runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrElse { fail("bad_json") }
                Reply(200, routes.getValue(route)(ensurePlayer(uid, now), json, now).toString())
            }
        }
    } catch (f: Fail) {
        Reply(f.status, err(f.code))
    }

    /** Calls a route directly as [uid] (for tests that drive other players); throws Fail on an error. */
    fun call(uid: String, route: String, body: JSONObject = JSONObject()): JSONObject {
        val reply = handle("POST", route, "Bearer " + standInTokenForUid(uid), body.toString())
        val json = JSONObject(reply.body)
        if (reply.status != 200) throw Fail(reply.status, json.optString("error"))
        return json
    }

    /** Plays a whole run as [uid], tapping every pulse and star gem of the plan; returns the result. */
    fun playRun(uid: String, level: Int? = null, sessionId: String = "host-" + random.nextLong()): JSONObject {
        val start = JSONObject().put("sessionId", sessionId)
        if (level != null) start.put("mode", "skillz").put("level", level)
        val plan = call(uid, "v1/runs/start", start).getJSONArray("plan")
        val taps = JSONArray()
        for (i in 0 until plan.length()) plan.getJSONObject(i).takeIf { it.getString("kind") != "HAZARD" }?.let {
            taps.put(JSONObject().put("atMs", it.getLong("atMs") + 100).put("index", it.getInt("index")).put("spawnId", it.getInt("spawnId")))
        }
        return call(uid, "v1/runs/complete", JSONObject().put("sessionId", sessionId).put("taps", taps))
    }

    private fun err(code: String) = JSONObject().put("error", code).toString()

    // ---- players and the documents the app observes ------------------------------------------

    private fun ensurePlayer(uid: String, now: Long): Player = players[uid] ?: run {
        var code: String
        do code = (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") while (players.values.any { it.code == code })
        Player(uid, now, GameCatalog.sanitizeDisplayName(newPlayerName(uid)).take(24), code).also { players[uid] = it; writeUser(it) }
    }

    private fun ts(ms: Long) = Timestamp(Date(ms))

    private fun put(collection: String, id: String, data: Map<String, Any?>?) {
        val ref = FirebaseFirestore.getInstance(databaseId ?: return).collection(collection).document(id)
        if (data == null) ref.delete() else ref.set(data)
    }

    private fun writeUser(p: Player) {
        val now = clock()
        put("users", p.uid, mapOf(
            "userId" to p.uid, "displayName" to p.name, "avatarBadge" to p.badge, "gemBalance" to p.gems,
            "verifiedPointBalance" to p.lots.sumOf { it.points }, "legacyPointBalance" to 0L,
            "walletOwnershipVerified" to p.walletVerified, "totalGemsEarned" to p.totalGems, "bestScore" to p.bestScore,
            "gamesPlayed" to p.games, "bestCombo" to p.bestCombo, "unlockedBadges" to p.badges.toList(),
            "walletAddress" to p.wallet, "walletProvider" to p.provider, "preferredNetwork" to "xl1",
            "blockedUserIds" to p.blocked.toList(), "friendIds" to p.friends.toList(), "friendCode" to p.code,
            "friendsOnly" to p.friendsOnly,
            "streak" to mapOf("current" to p.streakCur, "best" to p.streakBest, "lastDay" to p.streakDay, "savers" to p.savers),
            "createdAt" to ts(p.createdAt), "updatedAt" to ts(now),
        ))
        // The global leaderboard lists players who have played and are not friends-only.
        put("leaderboard", p.uid, if (p.games == 0L || p.friendsOnly) null else mapOf(
            "userId" to p.uid, "displayName" to p.name, "avatarBadge" to p.badge, "bestScore" to p.bestScore,
            "totalGemsEarned" to p.totalGems, "gamesPlayed" to p.games, "createdAt" to ts(p.createdAt), "updatedAt" to ts(now),
        ))
    }

    private fun writeDaily(d: Daily) = put("daily_progress", Journey.dailyDocumentId(d.uid, d.dateKey), mapOf(
        "userId" to d.uid, "dateKey" to d.dateKey, "roundsPlayed" to d.rounds, "bestDailyScore" to d.best,
        "bestDailyCombo" to d.combo, "claimedChallengeIds" to d.claimed.toList(), "createdAt" to ts(d.createdAt), "updatedAt" to ts(clock()),
    ))

    private fun writePayout(o: Payout) = put("payout_requests", o.id, mapOf(
        "userId" to o.uid, "walletAddress" to o.wallet, "network" to "xl1", "tokenSymbol" to "XL1",
        "amountHundredths" to o.millionths / 10_000, "amountMillionths" to o.millionths, "pointsSpent" to o.points,
        "gemCost" to if (o.kind == "tier") o.points else 0L, "scheduledAtMs" to o.scheduledAtMs, "needsReview" to false,
        "rewardPolicyVersion" to RewardEconomy.POLICY_VERSION, "pointsPerXl1" to RewardEconomy.POINTS_PER_XL1.toLong(),
        "status" to o.status, "txHash" to o.txHash, "createdAt" to ts(o.createdAtMs), "updatedAt" to ts(clock()),
    ))

    private fun profileJson(p: Player) = JSONObject().put("userId", p.uid).put("displayName", p.name)
        .put("avatarBadge", p.badge).put("gemBalance", p.gems).put("friendCode", p.code).put("createdAtMs", p.createdAt)

    private fun publicJson(p: Player) = JSONObject().put("userId", p.uid).put("displayName", p.name)
        .put("avatarBadge", p.badge).put("bestScore", p.bestScore).put("gamesPlayed", p.games)

    private fun dayKey(ms: Long) = GameCatalog.currentUtcDateKey(Date(ms))
    private fun weekStart(ms: Long): Long = (Math.floorDiv(ms, DAY) - LocalDate.ofEpochDay(Math.floorDiv(ms, DAY)).dayOfWeek.value + 1) * DAY
    private fun seasonKey(ms: Long): String = LocalDate.ofEpochDay(weekStart(ms) / DAY).let {
        String.format(Locale.US, "%d-W%02d", it.get(IsoFields.WEEK_BASED_YEAR), it.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
    }
    private fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    // ---- runs ----------------------------------------------------------------------------------

    private fun startRun(p: Player, b: JSONObject, now: Long): JSONObject {
        refuseStarts?.let { fail(it, 403) }
        val sid = b.optString("sessionId")
        if (sid.isBlank() || sid.length > 128) fail("session_invalid")
        val session = sessions[sid]?.also {
            if (it.uid != p.uid) fail("session_conflict", 409)
            if (it.result != null) fail("session_used", 409)
        } ?: run {
            val mode = b.optString("mode", "blitz")
            val level = if (mode == "skillz") b.optInt("level", 0) else null
            when {
                mode != "blitz" && mode != "skillz" -> fail("mode_invalid")
                level != null && level !in 1..SkillzRules.LEVELS -> fail("level_invalid")
                level != null && level > p.skillzUnlocked -> fail("level_locked", 403)
            }
            val duration = if (level != null) SkillzRules.durationMs(level) else 20_000L
            Session(sid, p.uid, mode, level, duration, makePlan(duration, Random(sid.hashCode()))).also { sessions[sid] = it }
        }
        val plan = JSONArray()
        session.plan.forEach {
            plan.put(JSONObject().put("spawnId", it.id).put("index", it.index).put("kind", it.kind).put("atMs", it.atMs).put("expiresAtMs", it.expiresAtMs))
        }
        return JSONObject().put("sessionId", sid).put("rulesVersion", "pulse-plan-v1").put("durationMs", session.durationMs)
            .put("mode", session.mode).put("level", session.level ?: JSONObject.NULL).put("plan", plan)
    }

    // A new tile every 450-550 ms, each live 1.2 s, never two at once on one index, all gone by the end.
    private fun makePlan(duration: Long, rnd: Random): List<Spawn> {
        val plan = mutableListOf<Spawn>()
        var t = 400L
        while (t + 1_200 <= duration) {
            val free = (0..8).filter { i -> plan.none { it.index == i && it.expiresAtMs > t } }
            val roll = rnd.nextInt(100)
            val kind = if (roll < 14) "HAZARD" else if (roll < 26) "STAR_GEM" else "PULSE"
            plan += Spawn(plan.size + 1, free[rnd.nextInt(free.size)], kind, t, t + 1_200)
            t += 450 + rnd.nextInt(101)
        }
        return plan
    }

    private fun completeRun(p: Player, b: JSONObject, now: Long): JSONObject {
        val s = sessions[b.optString("sessionId")]?.takeIf { it.uid == p.uid } ?: fail("session_not_found", 404)
        s.result?.let { return it }
        val raw = b.optJSONArray("taps") ?: JSONArray()
        val taps = (0 until raw.length()).map { raw.getJSONObject(it) }
            .map { Triple(it.optLong("atMs", -1), it.optInt("index", -1), it.optInt("spawnId")) }.sortedBy { it.first }
        // Scored as PulseBlitzViewModel.onTileTapped shows it.
        val cap = (512L * s.durationMs + 19_999L) / 20_000L
        var score = 0; var combo = 0; var maxCombo = 0; var hits = 0; var gemsHit = 0; var counted = 0
        val consumed = HashSet<Int>()
        for ((at, index, spawnId) in taps) {
            if (at < 0 || at >= s.durationMs || index !in 0..8 || counted >= cap) continue
            counted++
            val spawn = s.plan.firstOrNull { it.index == index && at >= it.atMs && at < it.expiresAtMs && it.id !in consumed }
            if (spawn == null || spawn.id != spawnId) { combo = 0; continue }
            consumed += spawn.id
            if (spawn.kind == "HAZARD") { score = (score - 15).coerceAtLeast(0); combo = 0; continue }
            combo++; hits++; maxCombo = maxOf(maxCombo, combo)
            if (spawn.kind == "STAR_GEM") gemsHit++
            score += (if (spawn.kind == "PULSE") 10 else 25) * ((combo - 1) / 2 + 1).coerceAtMost(5)
        }
        val day = dayKey(now)
        val streak = countStreak(p, day)
        val points = RewardEconomy.roundPoints(score, hits, gemsHit * 2 + streak.optInt("bonusPoints")).toLong()
        p.gems += points; p.totalGems += points; p.games++; p.bestCombo = maxOf(p.bestCombo, maxCombo.toLong())
        val held = minOf(points, DAILY_CAP - (p.heldByDay[day] ?: 0L)).coerceAtLeast(0L)
        if (held > 0) { p.lots += Lot(held, now); p.heldByDay[day] = (p.heldByDay[day] ?: 0L) + held }
        val key = seasonKey(now)
        val result = JSONObject().put("runId", s.id).put("score", score).put("maxCombo", maxCombo).put("hits", hits)
            .put("gemsEarned", points).put("heldPoints", held).put("mode", s.mode).put("streak", streak)
        if (s.level == null) {
            val seasonBefore = runs.filter { it.uid == p.uid && it.mode == "blitz" && it.seasonKey == key }.maxOfOrNull { it.score }
            result.put("isNewPersonalBest", score > p.bestScore)
            p.bestScore = maxOf(p.bestScore, score.toLong())
            result.put("season", JSONObject().put("seasonKey", key).put("seasonBest", maxOf(seasonBefore ?: 0L, score.toLong()))
                .put("isNewSeasonBest", score > (seasonBefore ?: 0L)))
        } else {
            val level = s.level
            val before = runs.filter { it.uid == p.uid && it.level == level }.maxOfOrNull { it.score }
            val passScore = SkillzRules.passScore(level)
            val passed = score >= passScore
            val unlocked = if (passed && level == p.skillzUnlocked && level < SkillzRules.LEVELS) level + 1 else null
            if (unlocked != null) p.skillzUnlocked = unlocked
            result.put("isNewPersonalBest", false).put("skillz", JSONObject().put("level", level).put("passScore", passScore)
                .put("passed", passed).put("unlockedLevel", unlocked ?: JSONObject.NULL)
                .put("best", maxOf(before ?: 0L, score.toLong())).put("isNewLevelBest", before == null || score > before))
        }
        runs += RunRec(p.uid, s.mode, s.level, score.toLong(), key)
        val d = daily.getOrPut(Journey.dailyDocumentId(p.uid, day)) { Daily(p.uid, day, now) }
        d.rounds++; d.best = maxOf(d.best, score.toLong()); d.combo = maxOf(d.combo, maxCombo.toLong())
        writeDaily(d)
        writeUser(p)
        s.result = result
        return result
    }

    // One count a UTC day; a missed single day is covered by a saver; 7 and 30 days earn their badge.
    private fun countStreak(p: Player, day: String): JSONObject {
        val json = JSONObject().put("counted", false).put("bonusPoints", 0).put("badge", JSONObject.NULL).put("usedSaver", false)
        if (p.streakDay != day) {
            val yesterday = LocalDate.parse(day).minusDays(1).toString()
            val dayBefore = LocalDate.parse(day).minusDays(2).toString()
            p.streakCur = when {
                p.streakDay == yesterday -> p.streakCur + 1
                p.streakDay == dayBefore && p.savers > 0 -> { p.savers--; json.put("usedSaver", true); p.streakCur + 1 }
                else -> 1
            }
            p.streakDay = day; p.streakBest = maxOf(p.streakBest, p.streakCur)
            if (p.streakCur % 7 == 0L) p.savers = minOf(p.savers + 1, 2)
            json.put("counted", true).put("bonusPoints", 5 * minOf(p.streakCur, 10L).toInt())
            val badge = when (p.streakCur) { 7L -> "streak7"; 30L -> "streak30"; else -> null }
            if (badge != null) { json.put("badge", badge); if (badge !in p.badges) p.badges += badge }
        }
        return json.put("current", p.streakCur)
    }

    // ---- boards ----------------------------------------------------------------------------------

    private fun isPrivateFor(viewer: Player, uid: String) =
        uid != viewer.uid && players[uid]?.friendsOnly == true && uid !in viewer.friends

    // Ranked (uid, best, runs) rows of the given runs, best first.
    private fun ranked(list: List<RunRec>) = list.groupBy { it.uid }
        .map { (uid, rs) -> Triple(uid, rs.maxOf { it.score }, rs.size.toLong()) }.sortedByDescending { it.second }

    private fun rowJson(viewer: Player, rank: Int, uid: String, scoreKey: String, score: Long, runsKey: String, count: Long): JSONObject {
        val priv = isPrivateFor(viewer, uid)
        val p = players[uid]
        return JSONObject().put("rank", rank).put("userId", uid).put("displayName", if (priv) PRIVATE_PLAYER_TAG else p?.name ?: "Player")
            .put("avatarBadge", if (priv) "prism" else p?.badge ?: "prism").put(scoreKey, score).put(runsKey, count).put("private", priv)
    }

    private fun season(p: Player, b: JSONObject, now: Long): JSONObject {
        val key = seasonKey(now)
        val rows = ranked(runs.filter { it.mode == "blitz" && it.seasonKey == key })
        val top = JSONArray()
        rows.take(50).forEachIndexed { i, (uid, best, n) -> top.put(rowJson(p, i + 1, uid, "seasonBest", best, "rounds", n)) }
        val mine = rows.indexOfFirst { it.first == p.uid }
        val json = JSONObject().put("seasonKey", key).put("endsAt", iso(weekStart(now) + 7 * DAY)).put("awardPlaces", 10).put("top", top)
            .put("me", JSONObject().put("seasonBest", rows.getOrNull(mine)?.second ?: 0L).put("rounds", rows.getOrNull(mine)?.third ?: 0L)
                .put("rank", if (mine >= 0) mine + 1 else JSONObject.NULL))
        // Last week's top 10 get their place once, with the Season Top 10 badge.
        val lastKey = seasonKey(now - 7 * DAY)
        val place = ranked(runs.filter { it.mode == "blitz" && it.seasonKey == lastKey }).indexOfFirst { it.first == p.uid } + 1
        if (place in 1..10 && awards.add("${p.uid}|$lastKey")) {
            if ("season_top10" !in p.badges) { p.badges += "season_top10"; writeUser(p) }
            json.put("award", JSONObject().put("place", place).put("seasonKey", lastKey))
        }
        return json
    }

    private fun skillzBoard(p: Player, b: JSONObject, now: Long): JSONObject {
        val level = b.optInt("level", 1).takeIf { it in 1..SkillzRules.LEVELS } ?: fail("level_invalid")
        val period = b.optString("period", "all").takeIf { it in setOf("all", "week", "friends") } ?: fail("period_invalid")
        val rows = ranked(runs.filter {
            it.level == level && when (period) {
                "week" -> it.seasonKey == seasonKey(now)
                "friends" -> it.uid == p.uid || it.uid in p.friends
                else -> true
            }
        })
        val top = JSONArray()
        rows.take(50).forEachIndexed { i, (uid, best, n) -> top.put(rowJson(p, i + 1, uid, "best", best, "runs", n)) }
        val mine = rows.indexOfFirst { it.first == p.uid }
        val ladder = JSONArray()
        for (l in 1..SkillzRules.LEVELS) ladder.put(JSONObject().put("level", l).put("durationMs", SkillzRules.durationMs(l))
            .put("passScore", SkillzRules.passScore(l)).put("unlocked", l <= p.skillzUnlocked)
            .put("best", runs.filter { it.uid == p.uid && it.level == l }.maxOfOrNull { it.score } ?: 0L))
        return JSONObject().put("level", level).put("period", period).put("durationMs", SkillzRules.durationMs(level))
            .put("passScore", SkillzRules.passScore(level)).put("endsAt", iso(weekStart(now) + 7 * DAY)).put("top", top)
            .put("me", JSONObject().put("best", rows.getOrNull(mine)?.second ?: 0L).put("runs", rows.getOrNull(mine)?.third ?: 0L)
                .put("rank", if (mine >= 0) mine + 1 else JSONObject.NULL))
            .put("ladder", ladder).put("unlockedLevel", p.skillzUnlocked)
    }

    // ---- daily trials, badges, profile -----------------------------------------------------------

    private fun dailyClaim(p: Player, b: JSONObject, now: Long): JSONObject {
        val c = GameCatalog.dailyChallenges.firstOrNull { it.id == b.optString("challengeId") } ?: fail("challenge_not_found")
        val day = dayKey(now)
        val d = daily.getOrPut(Journey.dailyDocumentId(p.uid, day)) { Daily(p.uid, day, now) }
        if (c.id in d.claimed) fail("already_claimed", 409)
        val value = when (c.metric.name) { "ROUNDS_PLAYED" -> d.rounds; "BEST_SCORE" -> d.best; else -> d.combo }
        if (value < c.targetValue) fail("challenge_not_complete")
        d.claimed += c.id
        p.gems += c.gemReward; p.totalGems += c.gemReward
        writeDaily(d); writeUser(p)
        return JSONObject().put("status", "claimed").put("challengeId", c.id).put("gemReward", c.gemReward).put("gemBalance", p.gems)
    }

    private fun redeem(p: Player, b: JSONObject, now: Long): JSONObject {
        val r = GameCatalog.vaultRewards.firstOrNull { it.badgeId == b.optString("badgeId") } ?: fail("reward_not_found")
        if (r.badgeId !in p.badges) {
            if (r.earnedOnly) fail("badge_earned_only")
            if (p.gems < r.cost) fail("not_enough_points")
            p.gems -= r.cost; p.badges += r.badgeId
            val id = "claim_" + java.lang.Long.toHexString(random.nextLong())
            claims[id] = p.uid
            put("reward_claims", id, mapOf("userId" to p.uid, "rewardId" to r.id, "rewardTitle" to r.title,
                "gemCost" to r.cost.toLong(), "createdAt" to ts(now)))
        }
        p.badge = r.badgeId
        writeUser(p)
        return JSONObject().put("status", "redeemed").put("badgeId", r.badgeId).put("gemBalance", p.gems)
    }

    private fun updateProfile(p: Player, b: JSONObject, now: Long): JSONObject {
        if (!b.has("displayName") && !b.has("badgeId") && !b.has("friendsOnly")) fail("nothing_to_update")
        val name = if (b.has("displayName")) b.optString("displayName").trim().replace(Regex("\\s+"), " ") else null
        if (name != null) when {
            name.length !in 3..24 -> fail("tag_length")
            LINK.containsMatchIn(name) -> fail("tag_link")
            !Regex("[A-Za-z0-9 ._-]+").matches(name) -> fail("tag_characters")
            RESERVED.containsMatchIn(name) -> fail("tag_reserved")
            name.count { it.isDigit() } >= 7 -> fail("tag_personal_info")
        }
        val badge = if (b.has("badgeId")) b.optString("badgeId") else null
        if (badge != null && badge !in GameCatalog.allowedBadgeIds) fail("badge_not_found")
        if (badge != null && badge !in p.badges) fail("badge_locked")
        name?.let { p.name = it }
        badge?.let { p.badge = it }
        if (b.has("friendsOnly")) p.friendsOnly = b.optBoolean("friendsOnly")
        writeUser(p)
        return profileJson(p).put("friendsOnly", p.friendsOnly)
    }

    private fun deleteAccount(p: Player, b: JSONObject, now: Long): JSONObject {
        if (b.optString("confirm") != "DELETE") fail("confirmation_required")
        players.remove(p.uid)
        put("users", p.uid, null); put("leaderboard", p.uid, null)
        daily.entries.removeAll { (id, d) -> (d.uid == p.uid).also { if (it) put("daily_progress", id, null) } }
        claims.entries.removeAll { (id, uid) -> (uid == p.uid).also { if (it) put("reward_claims", id, null) } }
        payouts.removeAll { (it.uid == p.uid).also { mine -> if (mine) put("payout_requests", it.id, null) } }
        runs.removeAll { it.uid == p.uid }
        sessions.values.removeAll { it.uid == p.uid }
        handoffs.values.removeAll { it.first == p.uid }
        players.values.filter { p.uid in it.friends || p.uid in it.blocked }.forEach { it.friends -= p.uid; it.blocked -= p.uid; writeUser(it) }
        return JSONObject().put("status", "deleted")
    }

    // ---- social ---------------------------------------------------------------------------------

    private fun friendsList(p: Player): JSONObject {
        val friends = JSONArray()
        p.friends.mapNotNull { players[it] }.sortedByDescending { it.bestScore }.forEach { friends.put(publicJson(it)) }
        return JSONObject().put("friendCode", p.code).put("friendsOnly", p.friendsOnly)
            .put("blockedUserIds", JSONArray(p.blocked)).put("friends", friends)
    }

    private fun addFriend(p: Player, b: JSONObject, now: Long): JSONObject {
        val code = b.optString("code").trim().uppercase(Locale.US)
        if (!Regex("[A-Z0-9]{8}").matches(code)) fail("friend_code_invalid")
        val other = players.values.firstOrNull { it.code == code } ?: fail("friend_code_not_found", 404)
        if (other === p) fail("friend_self")
        if (other.uid !in p.friends) {
            if (p.friends.size >= 200 || other.friends.size >= 200) fail("friend_limit")
            p.friends += other.uid; other.friends += p.uid
            writeUser(p); writeUser(other)
        }
        return JSONObject().put("status", "added").put("friend", publicJson(other))
    }

    private fun removeFriend(p: Player, b: JSONObject, now: Long): JSONObject {
        val uid = b.optString("userId")
        p.friends -= uid
        players[uid]?.let { it.friends -= p.uid; writeUser(it) }
        writeUser(p)
        return JSONObject().put("status", "removed")
    }

    private fun block(p: Player, b: JSONObject, now: Long): JSONObject {
        val uid = b.optString("userId")
        if (uid == p.uid) fail("social_self")
        if (b.optBoolean("block", true)) {
            val other = players[uid] ?: fail("block_target_not_found", 404)
            if (uid !in p.blocked) {
                if (p.blocked.size >= 500) fail("block_limit")
                p.blocked += uid
            }
            if (uid in p.friends) { p.friends -= uid; other.friends -= p.uid; writeUser(other) }
        } else p.blocked -= uid
        writeUser(p)
        return JSONObject().put("status", "ok").put("blockedUserIds", JSONArray(p.blocked))
    }

    private fun report(p: Player, b: JSONObject, now: Long): JSONObject {
        val uid = b.optString("reportedUserId")
        if (uid == p.uid) fail("report_self")
        val target = players[uid]?.takeIf { it.games > 0 } ?: fail("report_target_not_found", 404)
        if (target.friendsOnly) fail("report_target_private")
        if (b.optString("reason") !in REPORT_REASONS) fail("report_reason_invalid")
        val day = dayKey(now)
        if ("${p.uid}|$uid|$day" in reports) return JSONObject().put("status", "already_reported")
        if (reports.count { it.startsWith("${p.uid}|") && it.endsWith("|$day") } >= 20) fail("report_limit")
        reports += "${p.uid}|$uid|$day"
        return JSONObject().put("status", "reported")
    }

    // ---- wallet ---------------------------------------------------------------------------------

    private fun wallet(p: Player, b: JSONObject, now: Long): JSONObject {
        val address = b.optString("address").trim().lowercase(Locale.US).removePrefix("0x")
        val provider = b.optString("provider", "none")
        if (address.isEmpty()) {
            p.wallet = ""; p.provider = "none"
        } else {
            if (!Regex("[a-f0-9]{40}").matches(address)) fail("wallet_address_invalid")
            if (provider !in setOf("oxyon", "xl1", "metamask", "coinbase", "trust", "manual")) fail("wallet_provider_invalid")
            p.wallet = address; p.provider = provider
        }
        p.walletVerified = false
        writeUser(p)
        return JSONObject().put("status", if (address.isEmpty()) "unlinked" else "linked").put("address", p.wallet)
            .put("provider", p.provider).put("walletOwnershipVerified", false)
    }

    private fun verifyStart(p: Player, b: JSONObject, now: Long): JSONObject {
        if (p.wallet.isEmpty()) fail("wallet_required")
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        handoffs[token] = Triple(p.uid, p.wallet, now + 30 * 60_000L)
        return JSONObject().put("handoffUrl", "https://service.example/wallet/verify/$token").put("expiresAtMs", now + 30 * 60_000L)
    }

    // What the wallet app does with the handoff link: opening it proves ownership of the linked address.
    private fun verifyHandoff(token: String, now: Long): Reply {
        val (uid, address, expires) = handoffs.remove(token) ?: return Reply(404, err("not_found"))
        val p = players[uid]?.takeIf { it.wallet == address && now < expires } ?: return Reply(410, err("handoff_expired"))
        p.walletVerified = true
        writeUser(p)
        return Reply(200, "<html><body>Wallet ${address.take(6)}…${address.takeLast(4)} verified. Return to the game.</body></html>", "text/html")
    }

    // ---- XL1 rewards ------------------------------------------------------------------------------

    private fun multiplierAt(age: Long) = HOLD_STEPS.lastOrNull { age >= it.first }?.second ?: 0

    private fun rewards(p: Player, b: JSONObject, now: Long): JSONObject {
        val cashable = p.lots.filter { now - it.atMs >= DAY }
        val parts = JSONArray()
        cashable.groupBy { multiplierAt(now - it.atMs) }.toSortedMap().forEach { (m, lots) ->
            val pts = lots.sumOf { it.points }
            parts.put(JSONObject().put("points", pts).put("multiplier", m).put("millionths", pts * m * 1000))
        }
        // The soonest step up of a cashable holding, with the points that reach it.
        val steps = cashable.mapNotNull { lot ->
            HOLD_STEPS.firstOrNull { now - lot.atMs < it.first }?.let { (age, m) -> Triple(lot.atMs + age, m, lot.points) }
        }
        val next = steps.minByOrNull { it.first }
        val ageOk = now - p.createdAt >= 14 * DAY
        val runsNeeded = (10 - p.games).coerceAtLeast(0)
        val claimed = p.walletVerified && p.wallet.isNotEmpty()
        val last = payouts.filter { it.uid == p.uid && it.kind == "cashout" }.maxByOrNull { it.createdAtMs }
        return JSONObject().put("payoutsOpen", payoutsOpen).put("network", "xl1").put("heldPoints", p.lots.sumOf { it.points })
            .put("cashable", JSONObject().put("points", cashable.sumOf { it.points }).put("amountMillionths", millionths(cashable, now)).put("parts", parts))
            .put("nextCashableAtMs", p.lots.filter { now - it.atMs < DAY }.minOfOrNull { it.atMs + DAY } ?: JSONObject.NULL)
            .put("nextMultiplier", next?.let { n ->
                JSONObject().put("multiplier", n.second).put("atMs", n.first)
                    .put("points", steps.filter { it.first == n.first && it.second == n.second }.sumOf { it.third })
            } ?: JSONObject.NULL)
            .put("today", JSONObject().put("heldPoints", p.heldByDay[dayKey(now)] ?: 0L).put("capPoints", DAILY_CAP))
            .put("minCashoutPoints", MIN_CASHOUT)
            .put("eligibility", JSONObject().put("eligible", claimed && ageOk && runsNeeded == 0L).put("walletClaimed", claimed)
                .put("ageOk", ageOk).put("unlocksAtMs", p.createdAt + 14 * DAY).put("runsNeeded", runsNeeded)
                .put("discordVerified", false).put("fastTrack", false).put("firstPayoutReviewed", false))
            .put("nextPayoutRunMs", nextHour(now))
            .put("lastCashout", last?.let { cashoutJson(it) } ?: JSONObject.NULL)
            .put("serverTimeMs", now)
    }

    private fun millionths(lots: List<Lot>, now: Long) = lots.sumOf { it.points * multiplierAt(now - it.atMs) * 1000 }
    private fun nextHour(now: Long) = (now / HOUR + 1) * HOUR

    private fun cashoutJson(o: Payout) = JSONObject().put("id", o.id).put("status", o.status).put("amountMillionths", o.millionths)
        .put("points", o.points).put("scheduledAtMs", o.scheduledAtMs).put("needsReview", false).put("network", "xl1").put("txHash", o.txHash)

    private fun payout(p: Player, b: JSONObject, now: Long): JSONObject {
        val requestId = b.optString("requestId")
        val tierId = b.optString("tierId")
        if (requestId.isNotEmpty()) payouts.firstOrNull { it.uid == p.uid && it.requestId == requestId }?.let {
            return if (it.kind == "tier") tierJson(it) else cashoutJson(it)
        }
        if (tierId.isEmpty() && requestId.isEmpty()) fail("request_id_required")
        val tier = if (tierId.isNotEmpty()) GameCatalog.payoutTiers.firstOrNull { it.id == tierId } ?: fail("tier_not_found") else null
        if (!payoutsOpen) fail("payouts_not_active", 403)
        if (p.wallet.isEmpty()) fail("wallet_required")
        if (!p.walletVerified) fail("wallet_ownership_required", 403)
        val id = "payout_" + java.lang.Long.toHexString(random.nextLong())
        if (tier != null) {
            if (p.gems < tier.gemCost) fail("not_enough_points")
            p.gems -= tier.gemCost
            val o = Payout(id, p.uid, requestId, "tier", p.wallet, tier.gemCost.toLong(), tier.amountHundredths * 10_000L, nextHour(now), now, tier.id)
            payouts += o; writePayout(o); writeUser(p)
            return tierJson(o)
        }
        if (payouts.any { it.uid == p.uid && it.kind == "cashout" && it.status == "queued" }) fail("cashout_already_pending", 409)
        if (now - p.createdAt < 14 * DAY) fail("cashout_account_too_new", 403)
        if (p.games < 10) fail("cashout_needs_runs", 403)
        val lots = p.lots.filter { now - it.atMs >= DAY }
        if (lots.sumOf { it.points } < MIN_CASHOUT) fail("cashout_below_minimum")
        val o = Payout(id, p.uid, requestId, "cashout", p.wallet, lots.sumOf { it.points }, millionths(lots, now), nextHour(now), now)
        p.lots -= lots.toSet()
        payouts += o; writePayout(o); writeUser(p)
        return cashoutJson(o)
    }

    private fun tierJson(o: Payout) = JSONObject().put("id", o.id).put("walletAddress", o.wallet).put("network", "xl1")
        .put("tokenSymbol", "XL1").put("amountHundredths", o.millionths / 10_000).put("rewardPolicyVersion", RewardEconomy.POLICY_VERSION)
        .put("pointsPerXl1", RewardEconomy.POINTS_PER_XL1).put("gemCost", o.points).put("tierId", o.tierId)
        .put("status", o.status).put("txHash", o.txHash).put("scheduledAtMs", o.scheduledAtMs)

    // Queued payouts whose hour has come are paid to their address on the XL1 node stand-in.
    private fun settlePayouts(now: Long) = payouts.filter { it.status == "queued" && it.scheduledAtMs <= now }.forEach { o ->
        o.status = "paid"; o.paidAtMs = o.scheduledAtMs
        o.txHash = MessageDigest.getInstance("SHA-256").digest(o.id.toByteArray()).joinToString("") { "%02x".format(it) }
        Xl1NodeStandIn.credit(o.wallet, BigInteger.valueOf(o.millionths).multiply(BigInteger.TEN.pow(12)))
        writePayout(o)
    }

    private fun payoutFeed(): JSONObject {
        val items = JSONArray()
        payouts.filter { it.status == "paid" }.sortedByDescending { it.paidAtMs }.take(20).forEach {
            items.put(JSONObject().put("wallet", "0x${it.wallet.take(4)}...${it.wallet.takeLast(4)}")
                .put("amountMillionths", it.millionths).put("network", "xl1").put("paidAtMs", it.paidAtMs))
        }
        return JSONObject().put("items", items)
    }
}
