/*
 * Logs a reward-claims listing failure with its path and user, then rethrows the error.
 */
package com.example.data.repository

import com.example.data.OperationType
import com.example.data.model.RewardClaim
import kotlinx.coroutines.flow.FlowCollector

internal class RewardClaimsErrorHandler(
    private val repository: GameRepository,
    private val path: String,
    private val userId: String
) {
    suspend operator fun invoke(collector: FlowCollector<List<RewardClaim>>, error: Throwable) {
        repository.logFlowErrorIfSignedIn(error, OperationType.LIST, path, userId)
        // Rethrowing means the flow still fails after the error is logged.
        throw error
    }
}
