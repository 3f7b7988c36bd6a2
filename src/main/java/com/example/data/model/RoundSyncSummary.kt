package com.example.data.model

/** Round-end summary with derived streak, season and skillz progression. */
data class RoundSyncSummary(
    val score: Int,
    val maxCombo: Int,
    val gemsEarned: Int,
    val isNewPersonalBest: Boolean,
    val streakDays: Int = 0,
    val streakCounted: Boolean = false,
    val streakBonusPoints: Int = 0,
    val streakBadge: String? = null,
    val streakUsedSaver: Boolean = false,
    val seasonBest: Long = 0,
    val isNewSeasonBest: Boolean = false,
    // Mode and skillz derived outcome.
    val mode: String = "blitz",
    val skillzLevel: Int? = null,
    val skillzPassScore: Int = 0,
    val skillzPassed: Boolean = false,
    val skillzUnlockedLevel: Int? = null,
    val skillzBest: Long = 0,
    val isNewLevelBest: Boolean = false,
)
