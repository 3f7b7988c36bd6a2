/*
 * Holds one season leaderboard entry; as a data class, equality compares all seven fields.
 */
package com.example.data.model

data class SeasonRow(
    val rank: Int,
    val userId: String,
    val displayName: String,
    val avatarBadge: String,
    val seasonBest: Long,
    val rounds: Long,
    val private: Boolean
)
