/*
 * Maps one Firestore leaderboard document. Defaults on every property give the no-argument
 * constructor that Firestore's object mapping needs.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are ignored. The id comes from the document id, and null timestamps are
 * filled by the server on write.
 */
@IgnoreExtraProperties
data class LeaderboardEntry(
    @DocumentId val id: String = "",
    val userId: String = "",
    val displayName: String = "Player",
    val avatarBadge: String = "prism",
    val bestScore: Long = 0L,
    val totalGemsEarned: Long = 0L,
    val gamesPlayed: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
