package com.example.ui.viewmodel

import com.example.data.model.LeaderboardEntry
import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each upstream leaderboard list into a UiState.Success.
class LeaderboardStateFlow(
    private val upstream: Flow<List<LeaderboardEntry>>
) : Flow<UiState<List<LeaderboardEntry>>> {
    
    /**
     * Each collect call starts a separate upstream collection. Nothing here catches, so upstream
     * exceptions reach the caller.
     */
    override suspend fun collect(
        collector: FlowCollector<UiState<List<LeaderboardEntry>>>
    ) {
        // Collect upstream, wrapping every value before passing it downstream.
        upstream.collect(
            LeaderboardCollector(collector)
        )
    }
}
