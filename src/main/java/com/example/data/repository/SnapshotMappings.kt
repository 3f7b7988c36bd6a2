package com.example.data.repository

import com.example.data.model.DailyProgress
import com.example.data.model.LeaderboardEntry
import com.example.data.model.PayoutRequest
import com.example.data.model.RewardClaim
import com.example.data.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot

/** Document ids of the per-user, per-day journey documents. */
object Journey {
    fun dailyDocumentId(userId: String, dateKey: String): String = "${userId}_$dateKey"
}

// Pending server timestamps read as a local estimate; a document that fails to map reads as null.
private fun <T> DocumentSnapshot.mapOrNull(type: Class<T>): T? =
    runCatching { toObject(type, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) }.getOrNull()

/** A profile that does not exist yet reads as that user's default profile. */
internal fun DocumentSnapshot.toUserProfile(userId: String): UserProfile =
    mapOrNull(UserProfile::class.java) ?: UserProfile(id = userId, userId = userId)

internal fun DocumentSnapshot.toDailyProgressOrNull(dateKey: String): DailyProgress? =
    mapOrNull(DailyProgress::class.java)?.copy(dateKey = dateKey)

internal fun DocumentSnapshot.toRewardClaimOrNull(): RewardClaim? = mapOrNull(RewardClaim::class.java)

internal fun DocumentSnapshot.toPayoutRequestOrNull(): PayoutRequest? = mapOrNull(PayoutRequest::class.java)

internal fun DocumentSnapshot.toLeaderboardEntryOrNull(): LeaderboardEntry? = mapOrNull(LeaderboardEntry::class.java)
