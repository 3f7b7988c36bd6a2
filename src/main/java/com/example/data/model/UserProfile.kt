/*
 * Holds one player's stored profile as a Firestore document: balances, scores, badges, wallet
 * link, social lists and streak. Every property has a default, so Kotlin generates the no-argument
 * constructor that Firestore needs to build the object when reading.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Fields in the stored document with no matching property here are skipped when reading. The id is
 * filled from the document's ID, and null timestamps are set by the server on write.
 */
@IgnoreExtraProperties
data class UserProfile(
    @DocumentId val id: String = "",
    val userId: String = "",
    val displayName: String = "Player",
    val avatarBadge: String = "prism",
    val gemBalance: Long = 0L,
    val verifiedPointBalance: Long = 0L,
    val legacyPointBalance: Long = 0L,
    val walletOwnershipVerified: Boolean = false,
    val totalGemsEarned: Long = 0L,
    val bestScore: Long = 0L,
    val gamesPlayed: Long = 0L,
    val bestCombo: Long = 0L,
    val unlockedBadges: List<String> = listOf("prism"),
    val walletAddress: String = "",
    val walletProvider: String = "none",
    val preferredNetwork: String = "xl1",
    val blockedUserIds: List<String> = emptyList(),
    val friendIds: List<String> = emptyList(),
    val friendCode: String = "",
    val friendsOnly: Boolean = false,
    val streak: StreakInfo = StreakInfo(),
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
