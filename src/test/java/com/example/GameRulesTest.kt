package com.example

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.example.data.model.UiState
import com.example.data.repository.GameRepository
import com.example.data.repository.PulseApiClient
import com.example.standin.GameServerStandIn
import com.example.standin.StandInServer
import com.example.standin.StandIns
import com.example.ui.viewmodel.GamePhase
import com.example.ui.viewmodel.TileKind
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock

class GameRulesTest : AppHarness() {
    private val game get() = viewModel.gameState.value

    private fun startRound() {
        viewModel.startRound()
        compose.waitUntil(10_000) { game.phase == GamePhase.PLAYING }
    }

    private fun finishRound() {
        advance(game.timeRemainingMs + 100)
        compose.waitUntil(10_000) { game.phase == GamePhase.SUMMARY && !game.isSyncingResult }
    }

    /** Taps [index] and checks the score and combo against the kind the board showed there; false if not checked. */
    private fun tap(index: Int): Boolean {
        val before = game
        val kind = before.tiles[index].kind
        viewModel.onTileTapped(index)
        val after = game
        when (kind) {
            TileKind.PULSE, TileKind.STAR_GEM -> {
                val combo = before.combo + 1
                val multiplier = listOf(1, 1, 2, 2, 3, 3, 4, 4, 5)[minOf(combo, 9) - 1]
                assertEquals(combo, after.combo)
                assertEquals(before.score + (if (kind == TileKind.PULSE) 10 else 25) * multiplier, after.score)
            }
            TileKind.HAZARD -> {
                assertEquals(0, after.combo)
                assertEquals(maxOf(0, before.score - 15), after.score)
            }
            // A target may have appeared there since the last tick: only a tap judged empty is checked.
            TileKind.EMPTY -> if (after.hits == before.hits && after.hazardHits == before.hazardHits) {
                assertEquals(0, after.combo)
                assertEquals(before.score, after.score)
            } else return false
        }
        return true
    }

    @Test
    fun tapsScorePulseStarGemComboHazardAndEmptyTaps() {
        signIn()
        var floored = false // a hazard on less than 15 points
        var penalised = false // a hazard on a combo and 15+ points
        var topped = false // a hit at combo 11, past the x5 cap
        var emptied = false // an empty tap on a combo
        var rounds = 0
        // The plan is random: rounds are played until every case came up.
        while (!(floored && topped && penalised && emptied) && rounds++ < 4) {
            startRound()
            while (game.phase == GamePhase.PLAYING) {
                for (tile in game.tiles) {
                    val now = game
                    if (tile.kind != TileKind.EMPTY && tile.expiresAtMs <= SystemClock.elapsedRealtime()) continue
                    val hazard = tile.kind == TileKind.HAZARD
                    when {
                        hazard && !floored && now.score < 15 -> floored = true
                        hazard && !penalised && topped && now.combo > 0 -> penalised = true
                        tile.kind == TileKind.EMPTY && !emptied && penalised && now.combo > 0 -> emptied = true
                        tile.kind == TileKind.PULSE || tile.kind == TileKind.STAR_GEM -> if (floored) topped = topped || now.combo >= 10 else continue
                        else -> continue
                    }
                    if (!tap(tile.index)) emptied = false
                }
                advance(150)
            }
            compose.waitUntil(10_000) { !game.isSyncingResult }
        }
        assertTrue(floored && topped && penalised && emptied)
    }

    @Test
    fun tapsAtTheEndOfTheRunClockAndPastTheCapAreIgnored() {
        signIn()
        startRound()
        advance(19_000)
        viewModel.onTileTapped(0)
        // That tap read the run clock, so the run's end on the looper clock is known: tap 1 ms before it and at it.
        val end = SystemClock.uptimeMillis() + game.timeRemainingMs
        val counted = mutableListOf<Int>()
        ShadowChoreographer.setPaused(true) // a frame would move the looper clock between the taps
        for ((index, at) in listOf(1 to end - 1, 2 to end)) {
            Handler(Looper.getMainLooper()).postAtTime({ viewModel.onTileTapped(index); counted += game.taps }, at)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(game.timeRemainingMs + 100))
        ShadowChoreographer.setPaused(false)
        assertEquals(listOf(2, 2), counted)
        finishRound()

        startRound()
        repeat(600) { viewModel.onTileTapped(4) }
        assertEquals(512, game.taps)
        finishRound()
    }

    @Test
    fun aSecondActionWhileOneIsBusyIsIgnored() {
        signIn()
        StandInServer.takeBodies("/v1/profile/update")
        // Taken once for the two calls: reaching the activity runs the main looper, which could finish the first.
        val vm = viewModel
        // The server is held (its handler is synchronized) so the first rename is surely still on its way.
        synchronized(GameServerStandIn) {
            vm.updateDisplayName("First Tag")
            vm.updateDisplayName("Second Tag")
        }
        compose.waitUntil(10_000) { viewModel.busyActionId.value == null }
        viewModel.updateDisplayName("Third Tag")
        compose.waitUntil(10_000) { (viewModel.profileState.value as UiState.Success).data.displayName == "Third Tag" }
        val sent = StandInServer.takeBodies("/v1/profile/update").map { JSONObject(it).getString("displayName") }
        assertEquals(listOf("First Tag", "Third Tag"), sent)
    }

    @Test
    fun startAndCashOutIdsAreKeptForRetriesOnly() {
        signIn()
        val repository = GameRepository(FirebaseFirestore.getInstance(compose.activity.getString(R.string.firestore_database_id)))
        fun start(refused: String?) = runBlocking {
            GameServerStandIn.refuseStarts = refused
            repository.startRun()
        }
        StandInServer.takeBodies("/v1/runs/start")
        start("maintenance")
        start("maintenance")
        val accepted = start(null).getOrThrow()
        start(null)
        start("maintenance")
        ShadowSystemClock.advanceBy(Duration.ofMillis(119_999))
        start("maintenance")
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        start("maintenance")
        GameServerStandIn.refuseStarts = null
        val starts = StandInServer.takeBodies("/v1/runs/start").map { JSONObject(it).getString("sessionId") }
        assertEquals(accepted.sessionId, starts[0])
        assertEquals(listOf(0, 0, 0, 3, 4, 4, 6), starts.map(starts::indexOf))

        // Cash-out: a verified wallet, 10 runs, 500+ points held for over a day by a 14-day-old account.
        GameServerStandIn.call(uid, "v1/wallet", JSONObject().put("address", "0x" + "cd34".repeat(10)).put("provider", "oxyon"))
        StandIns.openInWalletApp(GameServerStandIn.call(uid, "v1/wallet/verify/start").getString("handoffUrl"))
        var runs = 0
        while (runs++ < 10 || GameServerStandIn.call(uid, "v1/profile").getLong("gemBalance") < 600) GameServerStandIn.playRun(uid)
        GameServerStandIn.clock = { System.currentTimeMillis() + Duration.ofDays(15).toMillis() }
        GameServerStandIn.payoutsOpen = false
        assertTrue(runBlocking { repository.cashOut() }.isFailure)
        GameServerStandIn.payoutsOpen = true
        assertTrue(runBlocking { repository.cashOut() }.isSuccess)
        assertTrue(runBlocking { repository.cashOut() }.isFailure) // one already pending
        val cashOuts = StandInServer.takeBodies("/v1/payouts").map { JSONObject(it).getString("requestId") }
        assertEquals(listOf(0, 0, 2), cashOuts.map(cashOuts::indexOf))
    }

    @Test
    fun serverErrorsReadAsFriendlyText() {
        signIn()
        val api = PulseApiClient(Firebase.auth)
        fun error(route: String, body: JSONObject = JSONObject()) =
            runCatching { runBlocking { api.post(route, body) } }.exceptionOrNull()?.message
        assertEquals("Friend codes are 8 letters and numbers.", error("v1/friends/add", JSONObject().put("code", "bad")))
        assertEquals("Challenge not found", error("v1/daily/claim", JSONObject().put("challengeId", "nope")))
        Firebase.auth.signOut()
        assertEquals("Sign in to save verified rewards.", error("v1/profile"))
    }
}
