package com.example.ui.viewmodel

import com.example.data.model.PayoutRequest
import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Only ever emits Success, even for an empty list.
 */
class PayoutRequestsCollector(
    private val collector: FlowCollector<UiState<List<PayoutRequest>>>
) : FlowCollector<List<PayoutRequest>> {
    
    /**
     * Returns only after downstream has handled the wrapped value.
     */
    override suspend fun emit(value: List<PayoutRequest>) {
        // Wrap the list in a Success state and pass it downstream.
        collector.emit(
            UiState.Success(value)
        )
    }
}
