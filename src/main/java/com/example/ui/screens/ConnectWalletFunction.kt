/*
 * Packs the view model's connectWallet into a three-argument function value, forwarding the
 * string, wallet provider and reward network in that order.
 */
package com.example.ui.screens

import com.example.data.web3.RewardNetwork
import com.example.data.web3.WalletProvider
import com.example.ui.viewmodel.PulseBlitzViewModel

internal class ConnectWalletFunction(
    private val viewModel: PulseBlitzViewModel
) : Function3<String, WalletProvider, RewardNetwork, Unit> {
    override fun invoke(p1: String, p2: WalletProvider, p3: RewardNetwork) {
        viewModel.connectWallet(p1, p2, p3)
    }
}
