package com.example.data.model

/** A payout entry for the payout feed. */
data class PayoutFeedItem(
    val wallet: String,
    val amountMillionths: Long,
    val network: String,
    val paidAtMs: Long
)
