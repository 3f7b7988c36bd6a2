/*
 * Firestore model of a reward claim: the id comes from the document path, and a null createdAt is
 * set to server time on write.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class RewardClaim(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val rewardId: String = "",
    val rewardTitle: String = "",
    val gemCost: Long = 0,
    @ServerTimestamp
    val createdAt: Timestamp? = null
)
