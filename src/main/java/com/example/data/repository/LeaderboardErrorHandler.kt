/*
 * Logs a failed leaderboard list flow as a LIST operation, then rethrows so the flow still fails.
 */
package com.example.data.repository

import com.example.data.OperationType
import com.example.data.model.LeaderboardEntry
import kotlinx.coroutines.flow.FlowCollector

private suspend fun GameRepository.logLeaderboardErrorAndRethrow(
    collector: FlowCollector<List<LeaderboardEntry>>,
    error: Throwable,
    repository: GameRepository,
    path: String,
    uid: String
) {
    repository.logFlowErrorIfSignedIn(error, OperationType.LIST, path, uid)
    throw error
}
