/*
 * Holds a snapshot of rewards balances, limits, eligibility flags and timings, and derives from
 * them whether a cashout may start.
 */
package com.example.data.model

data class RewardsDashboard(
    val payoutsOpen: Boolean,
    val network: String,
    val heldPoints: Long,
    val cashablePoints: Long,
    val cashableMillionths: Long,
    val cashableParts: List<CashoutPart>,
    val nextCashableAtMs: Long?,
    val nextMultiplierAtMs: Long?,
    val nextMultiplier: Int?,
    val nextMultiplierPoints: Long,
    val todayHeldPoints: Long,
    val dailyCapPoints: Long,
    val minCashoutPoints: Long,
    val eligible: Boolean,
    val walletClaimed: Boolean,
    val accountAgeOk: Boolean,
    val unlocksAtMs: Long,
    val runsNeeded: Int,
    val discordVerified: Boolean,
    val fastTrack: Boolean,
    val firstPayoutReviewed: Boolean,
    val nextPayoutRunMs: Long,
    val lastCashout: CashoutStatus?,
    val clockOffsetMs: Long
) {
    /**
     * A null lastCashout yields false, since null is not in the set.
     */
    val hasOpenCashout: Boolean get() = lastCashout?.status in setOf("queued", "sending", "in_review")
    /**
     * Every condition must hold; with minCashoutPoints 1000, exactly 1000 cashable points pass and
     * 999 fail.
     */
    val canCashOut: Boolean get() = payoutsOpen && eligible && !hasOpenCashout && cashablePoints >= minCashoutPoints
}
