/*
 * Holds one season leaderboard: SeasonRow entries plus per-user totals, with nullable rank and
 * award fields.
 */
package com.example.data.model

data class SeasonBoard(
    val seasonKey: String,
    val endsAtMs: Long,
    val awardPlaces: Int,
    val top: List<SeasonRow>,
    val myBest: Long,
    val myRounds: Long,
    val myRank: Int?,
    val awardPlace: Int?,
    val awardSeasonKey: String?
)
