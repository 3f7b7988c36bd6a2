/*
 * Registers a receive address for the XL1 reward network with the backend. Checks fail through
 * require before any network call.
 */
package com.example.data.repository

import com.example.data.web3.RewardNetwork
import com.example.data.web3.WalletProvider
import org.json.JSONObject

suspend fun GameRepository.connectWalletRequest(
    network: RewardNetwork,
    repository: GameRepository,
    rawAddress: String,
    provider: WalletProvider
) {
    require(network == RewardNetwork.XL1) { "Use an XL1 wallet." }
    // The address is normalized before it is checked, and the normalized form is what gets posted.
    val normalizedAddress = repository.web3Client.normalizeXl1Address(rawAddress)
    require(repository.web3Client.isValidXl1Address(normalizedAddress)) {
        "Enter a valid XL1 receive address."
    }
    repository.api.post(
        "v1/wallet",
        JSONObject()
            .put("address", normalizedAddress)
            .put("provider", provider.id),
    )
}
