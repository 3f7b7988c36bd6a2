/*
 * Turns a plain UserProfile flow into a UiState flow in which every emission is Success, never
 * Loading or Error.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileStateFlow(
    private val upstream: Flow<UserProfile>
) : Flow<UiState<UserProfile>> {
    override suspend fun collect(collector: FlowCollector<UiState<UserProfile>>) {
        // Each collect call starts a fresh upstream collection.
        upstream.collect(ProfileStateCollector(collector))
    }
}
