/*
 * Models a settlement outcome: a submitted transaction hash, or a queued state with its reason.
 */
package com.example.data.web3

sealed interface RelayerSettlementResult {
    data class Submitted(val txHash: String) : RelayerSettlementResult
    data class QueuedPendingRelayer(val reason: String) : RelayerSettlementResult
}
