/*
 * Maps each profile UiState to a wallet address and network pair, emitting null for any state
 * other than Success.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.web3.RewardNetwork
import kotlinx.coroutines.flow.FlowCollector

class WalletNetworkFlowCollector<T>(
    private val collector: FlowCollector<Pair<String, RewardNetwork>?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Success with null data also yields null; a value that is not a UiState makes the cast
        // throw.
        val profile = ((value as UiState<*>) as? UiState.Success<*>)?.data as UserProfile?
        collector.emit(profile?.let { Pair(it.walletAddress, RewardNetwork.fromId(it.preferredNetwork)) })
    }
}
