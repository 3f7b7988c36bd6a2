/*
 * Adapts a collector of any element type into one that forwards list values wrapped as
 * UiState.Success.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

/** Wraps each list emission in [UiState.Success]. */
class ListStateCollector<T>(
    private val collector: FlowCollector<UiState<List<*>>>
) : FlowCollector<T> {
    /**
     * Each value must be a List, or the cast throws.
     */
    override suspend fun emit(value: T) = collector.emit(UiState.Success(value as List<*>))
}
