/*
 * Holds one network's native balance as preformatted text, with the block number when it is known.
 */
package com.example.data.web3

data class OnChainBalanceSnapshot(
    val network: RewardNetwork,
    val nativeBalanceFormatted: String,
    val blockNumber: Long? = null,
)
