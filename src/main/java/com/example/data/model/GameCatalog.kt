/*
 * Holds the fixed game content (payout tiers, three daily challenges, vault insignias and the
 * badge ids a player may display) plus two helpers: one builds the UTC day key that streakStatus
 * uses by default, and one normalizes a typed display name.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object GameCatalog {
    val payoutTiers = listOf(
        CryptoPayoutTier("xl1_050", 500, 50, "0.50 XL1"),
        CryptoPayoutTier("xl1_1", 1000, 100, "1.00 XL1"),
        CryptoPayoutTier("xl1_250", 2500, 250, "2.50 XL1")
    )

    /**
     * Rewards rise with difficulty: 50, 80 and 120 gems for 3 rounds, a 250-point round and a 5x
     * combo.
     */
    val dailyChallenges = listOf(
        DailyChallengeDefinition(
            id = "daily_rounds_3",
            title = "Observe: First Signals",
            description = "Complete 3 arcade rounds today",
            targetValue = 3,
            gemReward = 50,
            metric = DailyChallengeMetric.ROUNDS_PLAYED
        ),
        DailyChallengeDefinition(
            id = "daily_score_250",
            title = "Locate: Precision Run",
            description = "Score 250+ points in a single round today",
            targetValue = 250,
            gemReward = 80,
            metric = DailyChallengeMetric.BEST_SCORE
        ),
        DailyChallengeDefinition(
            id = "daily_combo_5",
            title = "Connect: Unbroken Sequence",
            description = "Reach a 5x streak combo in a round today",
            targetValue = 5,
            gemReward = 120,
            metric = DailyChallengeMetric.BEST_COMBO
        )
    )

    /**
     * The four insignias priced at 0 pass true as the final argument; the priced ones, 75 to 450,
     * leave it at its default. Each entry's fifth argument repeats its id.
     */
    val vaultRewards = listOf(
        // General Profile Insignias
        VaultRewardItem("hype", "Hype Supporter", "For players who joined Oxyon Blitz before launch", 0, "hype", true),
        VaultRewardItem("streak7", "Week on Fire", "Played 7 days in a row", 0, "streak7", true),
        VaultRewardItem("streak30", "Unbroken Signal", "Played 30 days in a row", 0, "streak30", true),
        VaultRewardItem("season_top10", "Season Top 10", "Finished a weekly season in the top 10", 0, "season_top10", true),

        // Insignias (General user badges)
        VaultRewardItem("bolt", "Vector Insignia", "A directional mark for your player profile", 75, "bolt"),
        VaultRewardItem("nova", "Origin Insignia", "A titanium-inspired mark of origin", 150, "nova"),
        VaultRewardItem("comet", "Nexus Insignia", "A mark of connection for your player profile", 250, "comet"),
        VaultRewardItem("crown", "Convergence Insignia", "The Oxyon convergence insignia", 450, "crown")
    )

    /**
     * Contains every vault reward id plus "prism", which has no vault entry but is the default
     * avatarBadge of LeaderboardEntry.
     */
    val allowedBadgeIds = setOf(
        "prism", "bolt", "nova", "crown", "comet", "hype", "streak7", "streak30", "season_top10"
    )

    fun currentUtcDateKey(now: Date = Date()): String {
        // A new formatter is built on each call because SimpleDateFormat holds mutable state, so
        // no instance is shared. With UTC, the key changes at UTC midnight whatever the device
        // time zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(now)
    }

    /** Display-name sanitizer: trim, collapse whitespace, max 30 chars. */
    fun sanitizeDisplayName(raw: String?): String {
        // Null and whitespace-only input become empty here; inner runs of spaces, tabs or newlines
        // collapse to one space.
        val clean = raw?.trim()?.replace(Regex("\\s+"), " ") ?: ""
        if (clean.isEmpty()) return "Pulse Player"
        // Longer names are cut to their first 30 characters, with no ellipsis.
        return if (clean.length > 30) clean.take(30) else clean
    }
}
