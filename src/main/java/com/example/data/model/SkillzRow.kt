/*
 * Holds one level leaderboard entry; like SeasonRow, it carries a private flag.
 */
package com.example.data.model

data class SkillzRow(
    val rank: Int,
    val userId: String,
    val displayName: String,
    val avatarBadge: String,
    val best: Long,
    val runs: Long,
    val private: Boolean
)
