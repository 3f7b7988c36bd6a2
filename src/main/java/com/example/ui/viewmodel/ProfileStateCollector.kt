/*
 * Bridges an untyped flow into a profile UiState stream, wrapping each value as UiState.Success
 * before forwarding it.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.FlowCollector

/** Wraps each profile emission in [UiState.Success]. */
class ProfileStateCollector<T>(
    private val collector: FlowCollector<UiState<UserProfile>>
) : FlowCollector<T> {
    /**
     * Values must be UserProfile; any other type, null included, makes the cast throw.
     */
    override suspend fun emit(value: T) = collector.emit(UiState.Success(value as UserProfile))
}
