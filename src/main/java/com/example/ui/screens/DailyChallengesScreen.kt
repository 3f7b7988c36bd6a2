/*
 * Renders today's daily trials from a UiState of the player's daily progress: a spinner while
 * loading, the error text on failure, and on success a header plus one card per entry of
 * GameCatalog.dailyChallenges. challengeProgress picks which DailyProgress counter a challenge
 * measures. DailyChallengeCard compares that value with the challenge's target to drive the
 * border, the bar, the count and the claim button together. The screen keeps no state of its own:
 * claims leave through onClaim, and the button only changes once the caller supplies new claimed
 * ids or a new busyActionId.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.DailyChallengeDefinition
import com.example.data.model.DailyChallengeMetric
import com.example.data.model.DailyProgress
import com.example.data.model.GameCatalog
import com.example.data.model.UiState
import com.example.ui.components.RewardGold

/** Today's value of the challenge's metric. */
internal fun challengeProgress(progress: DailyProgress, challenge: DailyChallengeDefinition): Long =
    when (challenge.metric) {
        // The when is the function's value, so a new metric must get a branch here before the code
        // compiles; each metric reads exactly one DailyProgress field.
        DailyChallengeMetric.ROUNDS_PLAYED -> progress.roundsPlayed
        DailyChallengeMetric.BEST_SCORE -> progress.bestDailyScore
        DailyChallengeMetric.BEST_COMBO -> progress.bestDailyCombo
    }

/**
 * Today's three trials with their progress. A claim is offered once the target is reached, until
 * it has been claimed; one action at a time.
 */
@Composable
fun DailyChallengesScreen(
    todayKey: String,
    dailyProgressState: UiState<DailyProgress>,
    busyActionId: String?,
    onClaim: (DailyChallengeDefinition) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Box fills the screen so the loading and error states can center themselves with align.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("daily_screen"),
    ) {
        // Only Success shows cards; Loading and Error replace the whole content with a single
        // centered element.
        when (dailyProgressState) {
            is UiState.Loading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
            )
            is UiState.Error -> Text(
                dailyProgressState.message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
            )
            is UiState.Success -> {
                // Read once per composition, so every card below is measured against the same
                // progress snapshot.
                val progress = dailyProgressState.data
                // Three fixed cards, so a plain scrolling column keeps all of them composed.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Header block with tighter spacing (4dp) than the 12dp between the cards.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "Daily trials",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        // todayKey is shown exactly as passed in; the reset time in this line is
                        // fixed text and is not computed from any clock here.
                        Text(
                            "$todayKey · new trials at 00:00 UTC",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.testTag("daily_date"),
                        )
                    }
                    // Cards follow catalog order. A challenge counts as claimed only if its id
                    // appears in claimedChallengeIds.
                    GameCatalog.dailyChallenges.forEach { challenge ->
                        DailyChallengeCard(
                            challenge = challenge,
                            value = challengeProgress(progress, challenge),
                            claimed = challenge.id in progress.claimedChallengeIds,
                            busyActionId = busyActionId,
                            onClaim = onClaim,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one challenge from a value computed by the caller. The flags reached and claimed feed the
 * border, bar, count and button, so these parts cannot disagree with each other.
 */
@Composable
private fun DailyChallengeCard(
    challenge: DailyChallengeDefinition,
    value: Long,
    claimed: Boolean,
    busyActionId: String?,
    onClaim: (DailyChallengeDefinition) -> Unit,
) {
    // Widened to Long so it compares directly with the Long progress value.
    val target = challenge.targetValue.toLong()
    // Reaching the target exactly counts: target 5 with value 5 or 7 gives true, value 4 gives
    // false.
    val reached = value >= target
    // The gold border appears only while a reward is reached but not yet claimed, marking a
    // pending claim.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("challenge_${challenge.id}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = if (reached && !claimed) BorderStroke(1.dp, RewardGold.copy(alpha = 0.6f)) else null,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all leftover width, which keeps the reward label
                // pinned to the right edge.
                Text(
                    challenge.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // Shows gemReward with a plus sign and the word "Points", e.g. 20 becomes "+20
                // Points".
                Text(
                    "+${challenge.gemReward} Points",
                    style = MaterialTheme.typography.labelLarge,
                    color = RewardGold,
                )
            }
            // Description text sits under the title row in the muted color.
            Text(
                challenge.description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Fill ratio clamped to 0..1: value 3 of target 5 gives 0.6, value 8 gives 1.6 clamped
            // to 1. A target of 0 or less shows a full bar instead of dividing by zero, which
            // would yield infinity or NaN for a float.
            LinearProgressIndicator(
                progress = { if (target > 0) (value.toFloat() / target).coerceIn(0f, 1f) else 1f },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count is capped at the target, so value 8 with target 5 reads "5 / 5".
                Text(
                    "${value.coerceAtMost(target)} / $target",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("progress_${challenge.id}"),
                )
                // Enabled only when reached, unclaimed and no action of any kind is running; any
                // non-null busyActionId disables every claim button, so only one action runs at a
                // time.
                Button(
                    onClick = { onClaim(challenge) },
                    enabled = reached && !claimed && busyActionId == null,
                    modifier = Modifier.testTag("claim_${challenge.id}"),
                ) {
                    // Branch order decides the label: claimed wins even while busy, then the busy
                    // label, then Claim, else In progress. Example: reached, unclaimed,
                    // busyActionId equal to this id gives "Claiming…".
                    Text(
                        when {
                            claimed -> "Claimed ✓"
                            // Compares with this challenge's id, so another running action leaves
                            // this label unchanged while still disabling the button.
                            busyActionId == challenge.id -> "Claiming…"
                            reached -> "Claim"
                            else -> "In progress"
                        },
                    )
                }
            }
        }
    }
}
