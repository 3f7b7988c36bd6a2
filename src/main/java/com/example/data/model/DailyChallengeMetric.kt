/*
 * Enum of three metrics a DailyChallengeDefinition can refer to.
 */
package com.example.data.model

enum class DailyChallengeMetric {
    ROUNDS_PLAYED,
    BEST_SCORE,
    BEST_COMBO
}
