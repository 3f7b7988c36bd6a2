package com.example.ui.viewmodel

import com.example.data.model.RewardClaim
import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Only ever emits Success, even for an empty list.
 */
class RewardClaimsCollector(
    private val collector: FlowCollector<UiState<List<RewardClaim>>>
) : FlowCollector<List<RewardClaim>> {
    
    /**
     * Returns only after downstream has handled the wrapped value.
     */
    override suspend fun emit(value: List<RewardClaim>) {
        // Wrap the list in a Success state and pass it downstream.
        collector.emit(
            UiState.Success(value)
        )
    }
}
