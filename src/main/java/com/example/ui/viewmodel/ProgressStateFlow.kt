/*
 * Exposes a DailyProgress flow as a UiState flow by routing upstream values through
 * ProgressStateCollector, so collectors see only Success.
 */
package com.example.ui.viewmodel

import com.example.data.model.DailyProgress
import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProgressStateFlow(
    private val upstream: Flow<DailyProgress>
) : Flow<UiState<DailyProgress>> {
    override suspend fun collect(collector: FlowCollector<UiState<DailyProgress>>) {
        // Upstream errors are not caught here and reach the collector.
        upstream.collect(ProgressStateCollector(collector))
    }
}
