/*
 * Forwards each DailyProgress value downstream wrapped in UiState.Success.
 */
package com.example.ui.viewmodel

import com.example.data.model.DailyProgress
import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

class ProgressStateCollector<T>(
    private val collector: FlowCollector<UiState<DailyProgress>>
) : FlowCollector<T> {
    /**
     * A value that is not DailyProgress makes the cast throw before anything is emitted.
     */
    override suspend fun emit(value: T) = collector.emit(UiState.Success(value as DailyProgress))
}
