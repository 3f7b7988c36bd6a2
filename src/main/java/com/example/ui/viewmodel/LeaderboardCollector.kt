/*
 * Wraps each leaderboard list it receives as a success state and passes it on to the wrapped
 * UI-state collector.
 */
package com.example.ui.viewmodel

import com.example.data.model.LeaderboardEntry
import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

class LeaderboardCollector(
    private val collector: FlowCollector<UiState<List<LeaderboardEntry>>>
) : FlowCollector<List<LeaderboardEntry>> {

    override suspend fun emit(value: List<LeaderboardEntry>) {
        collector.emit(UiState.Success(value))
    }
}
