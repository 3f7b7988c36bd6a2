package com.example.ui.viewmodel

import com.example.data.model.RewardClaim
import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream list of reward claims into a UiState.Success.
 */
class RewardClaimsStateFlow(
    private val upstream: Flow<List<RewardClaim>>
) : Flow<UiState<List<RewardClaim>>> {
    
    /**
     * Each collect call starts a separate upstream collection. Nothing here catches, so upstream
     * exceptions reach the caller.
     */
    override suspend fun collect(
        collector: FlowCollector<UiState<List<RewardClaim>>>
    ) {
        // Collect upstream, wrapping every value before passing it downstream.
        upstream.collect(
            RewardClaimsCollector(collector)
        )
    }
}
