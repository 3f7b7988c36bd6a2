/*
 * Wraps the view model's selectNetwork so callers can pass a reward network through a plain
 * one-argument function value.
 */
package com.example.ui.screens

import com.example.data.web3.RewardNetwork
import com.example.ui.viewmodel.PulseBlitzViewModel

internal class SelectNetworkFunction(
    private val viewModel: PulseBlitzViewModel
) : Function1<RewardNetwork, Unit> {
    override fun invoke(p1: RewardNetwork) {
        viewModel.selectNetwork(p1)
    }
}
