package com.example.ui.viewmodel

import com.example.data.web3.RewardNetwork
import kotlinx.coroutines.flow.FlowCollector

/**
 * Refreshes the balance of a valid XL1 wallet; any other wallet or network cancels
 * the pending fetch and resets the balance state to idle.
 */
class WalletBalanceCollector(
    private val viewModel: PulseBlitzViewModel
) : FlowCollector<Pair<String, RewardNetwork>?> {
    /**
     * A null pair returns early and leaves the current balance state as it is.
     */
    override suspend fun emit(value: Pair<String, RewardNetwork>?) {
        if (value == null)
            return
        val (address, network) = value
        if (network == RewardNetwork.XL1 && viewModel.web3Client.isValidXl1Address(address)) {
            viewModel.refreshWalletBalance(address, network)
        } else {
            // The pending fetch is cancelled first, then the state is reset to Idle.
            viewModel.balanceFetchJob?.cancel()
            viewModel._walletBalanceState.value = WalletBalanceUiState.Idle
        }
    }
}
