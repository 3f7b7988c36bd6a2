package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.web3.RewardNetwork
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Collapses the profile state to only its wallet address and preferred network. */
class WalletNetworkFlow(
    private val upstream: Flow<UiState<UserProfile>>
) : Flow<Pair<String, RewardNetwork>?> {
    /**
     * Each profile emission becomes one pair or null; nothing is deduplicated, so repeated
     * profiles re-emit equal pairs.
     */
    override suspend fun collect(collector: FlowCollector<Pair<String, RewardNetwork>?>) {
        upstream.collect(WalletNetworkFlowCollector(collector))
    }
}
