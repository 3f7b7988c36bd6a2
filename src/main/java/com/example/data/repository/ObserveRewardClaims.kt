/*
 * Streams the user's twenty newest reward claims as live lists, turning each query snapshot into
 * claims through RewardClaimsFlow and logging listener errors before passing them on.
 */
package com.example.data.repository

import com.example.data.OperationType
import com.example.data.model.RewardClaim
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal fun GameRepository.observeRewardClaims(userId: String): Flow<List<RewardClaim>> = flow {
    val path = "users/$userId/reward_claims"
    emitAll(
        db.collection("users").document(userId).collection("reward_claims")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(20)
            .snapshots()
            .let { rewardClaims ->
                RewardClaimsFlow(rewardClaims)
            }
            .catch { error ->
                logFlowErrorIfSignedIn(error, OperationType.LIST, path, userId)
                // Rethrowing keeps the failure visible to collectors; if the catch block only
                // logged, the flow would just complete.
                throw error
            }
    )
}
