/*
 * Allows only the XL1 reward network, throwing for any other.
 */
package com.example.data.repository

import com.example.data.web3.RewardNetwork

internal fun checkRewardNetwork(network: RewardNetwork) {
    require(network == RewardNetwork.XL1) { "Rewards use XYO Layer One." }
}
