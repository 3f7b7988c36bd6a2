/*
 * Firestore document model for a payout request. Every field has a default, which gives Firestore
 * the no-argument constructor it needs to read documents, and stored fields with no matching
 * property are ignored.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * The id comes from the document path, and timestamps left null are set to server time on write.
 */
@IgnoreExtraProperties
data class PayoutRequest(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val walletAddress: String = "",
    val network: String = "xl1",
    val tokenSymbol: String = "XL1",
    val amountHundredths: Long = 0,
    val amountMillionths: Long = 0,
    val pointsSpent: Long = 0,
    val scheduledAtMs: Long = 0,
    val needsReview: Boolean = false,
    val rewardPolicyVersion: String = "",
    val pointsPerXl1: Long = 0,
    val amountCents: Long = 0,
    val gemCost: Long = 0,
    val status: String = "queued_pending_relayer",
    val txHash: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
