/*
 * Read-only snapshot of one arena round: phase, countdown, scoring tallies, tile grid and
 * result-sync status. Defaults describe a round before play starts, with nine tiles indexed 0
 * through 8 and no summary yet.
 */
package com.example.ui.viewmodel

import com.example.data.model.RoundSyncSummary

data class ArenaGameState(
    val phase: GamePhase = GamePhase.IDLE,
    val timeRemainingMs: Long = ROUND_DURATION_MS,
    val totalDurationMs: Long = ROUND_DURATION_MS,
    val score: Int = 0,
    val combo: Int = 0,
    val maxCombo: Int = 0,
    val hits: Int = 0,
    val taps: Int = 0,
    val hazardHits: Int = 0,
    val totalTargets: Int = 0,
    val bonusGemsCollected: Int = 0,
    val tiles: List<PulseTile> = List(9) { index -> PulseTile(index) },
    val isSyncingResult: Boolean = false,
    val lastSummary: RoundSyncSummary? = null,
    val mode: String = "blitz",
    val level: Int? = null
) {
    companion object {
        /**
         * Both the countdown and the total length default to this: 20,000 ms, a 20-second round.
         */
        const val ROUND_DURATION_MS = 20000L
    }
}
