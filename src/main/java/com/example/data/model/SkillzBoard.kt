/*
 * Holds one level leaderboard: SkillzRow entries, per-user totals, a nullable rank and a list of
 * SkillzLevel entries.
 */
package com.example.data.model

data class SkillzBoard(
    val level: Int,
    val period: String,
    val durationMs: Long,
    val passScore: Int,
    val endsAtMs: Long,
    val top: List<SkillzRow>,
    val myBest: Long,
    val myRuns: Long,
    val myRank: Int?,
    val ladder: List<SkillzLevel>
)
