/*
 * Firestore-mapped daily progress per user and dateKey: round count, bests, claimed challenge ids.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults give Firestore a no-arg constructor; unknown fields are skipped, and null timestamps
 * take server time on write.
 */
@IgnoreExtraProperties
data class DailyProgress(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val dateKey: String = "",
    val roundsPlayed: Long = 0L,
    val bestDailyScore: Long = 0L,
    val bestDailyCombo: Long = 0L,
    val claimedChallengeIds: List<String> = emptyList(),
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
