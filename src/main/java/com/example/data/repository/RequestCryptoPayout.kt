/*
 * Asks the backend to pay out one XL1 tier and turns its reply into a PayoutRequest.
 * pendingPayouts maps each tier id to a request id, which is created on the first call and dropped
 * only after api.post returns, so a post that throws leaves it there for the next attempt.
 */
package com.example.data.repository

import com.example.data.model.CryptoPayoutTier
import com.example.data.model.GameCatalog
import com.example.data.model.PayoutRequest
import com.example.data.web3.RewardNetwork
import java.util.UUID
import org.json.JSONObject

suspend fun GameRepository.requestCryptoPayout(network: RewardNetwork, tier: CryptoPayoutTier): PayoutRequest {
    require(network == RewardNetwork.XL1 && tier in GameCatalog.payoutTiers) { "Unknown XL1 payout tier." }
    // The same request id is reused for a tier until the payout call succeeds.
    val requestId = pendingPayouts.getOrPut(tier.id) { UUID.randomUUID().toString() }
    val response = api.post("v1/payouts", JSONObject().put("tierId", tier.id).put("requestId", requestId))
    pendingPayouts.remove(tier.id)
    // network and tokenSymbol are fixed because the require above lets only XL1 through, and
    // pointsSpent is read from the reply's gemCost field.
    return PayoutRequest(
        id = response.getString("id"),
        userId = requireUserId(),
        walletAddress = response.getString("walletAddress"),
        network = "xl1",
        tokenSymbol = "XL1",
        amountHundredths = response.getLong("amountHundredths"),
        rewardPolicyVersion = response.getString("rewardPolicyVersion"),
        pointsPerXl1 = response.getLong("pointsPerXl1"),
        pointsSpent = response.getLong("gemCost"),
        status = response.getString("status")
    )
}
