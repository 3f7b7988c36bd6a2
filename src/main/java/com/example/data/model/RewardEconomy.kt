/*
 * Turns round results into points and points into XL1 text, 1000 points each.
 */
package com.example.data.model

import java.math.BigDecimal

object RewardEconomy {
    const val POINTS_PER_XL1: Int = 1000
    const val POLICY_VERSION: String = "pulse-xl1-v1-1000"

    /**
     * Score 100, 3 hits, bonus 5 gives 8 + 4 + 5 = 17.
     */
    fun roundPoints(score: Int, hits: Int, bonusPoints: Int): Int {
        return participationPoints(hits) + score.coerceAtLeast(0) / 25 + bonusPoints
    }

    fun participationPoints(hits: Int): Int {
        return if (hits > 0) 8 else 2
    }

    /**
     * Exact division keeps three decimals: 1500 gives "1.500".
     */
    fun xl1ForPoints(points: Long): String {
        return BigDecimal.valueOf(points)
            .divide(BigDecimal(POINTS_PER_XL1))
            .setScale(3)
            .toPlainString()
    }
}
