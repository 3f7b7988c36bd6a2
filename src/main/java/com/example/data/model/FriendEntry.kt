/*
 * Immutable value: user id, display name, badge text, best score, games played.
 */
package com.example.data.model

data class FriendEntry(
    val userId: String,
    val displayName: String,
    val avatarBadge: String,
    val bestScore: Long,
    val gamesPlayed: Long
)
