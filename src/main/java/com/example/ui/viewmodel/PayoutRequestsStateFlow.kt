package com.example.ui.viewmodel

import com.example.data.model.PayoutRequest
import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each upstream list of payout requests into a UiState.Success.
class PayoutRequestsStateFlow(
    private val upstream: Flow<List<PayoutRequest>>
) : Flow<UiState<List<PayoutRequest>>> {
    
    /**
     * Each collect call starts a separate upstream collection. Nothing here catches, so upstream
     * exceptions reach the caller.
     */
    override suspend fun collect(
        collector: FlowCollector<UiState<List<PayoutRequest>>>
    ) {
        // Collect upstream, wrapping every value before passing it downstream.
        upstream.collect(
            PayoutRequestsCollector(collector)
        )
    }
}
