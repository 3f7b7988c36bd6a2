package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.PayoutFeedItem
import com.example.data.model.RewardsDashboard
import com.example.data.model.RoundSyncSummary
import com.example.data.model.SkillzLevel
import com.example.data.model.SkillzRules
import com.example.data.model.UserProfile
import com.example.data.model.streakStatus
import com.example.ui.components.GemBalanceChip
import com.example.ui.components.OxyonIdentity
import com.example.ui.components.PayoutMarquee
import com.example.ui.components.RewardGold
import com.example.ui.components.RewardsDashboardCard
import com.example.ui.components.SeasonCyan
import com.example.ui.components.SignalReticle
import com.example.ui.components.StreakOrange
import com.example.ui.viewmodel.ArenaGameState
import com.example.ui.viewmodel.GamePhase
import com.example.ui.viewmodel.PulseTile
import com.example.ui.viewmodel.TileKind
import com.example.ui.theme.SignalRed

/**
 * The Play tab: the lobby while idle, the 3x3 board during a run, and the round's result after it.
 */
@Composable
fun ArenaGameScreen(
    profileState: UserProfile?,
    gameState: ArenaGameState,
    onPlayRound: () -> Unit,
    onTileTap: (Int) -> Unit,
    onDismissResult: () -> Unit,
    modifier: Modifier = Modifier,
    rewardsDashboardState: RewardsDashboard?,
    onOpenRewards: () -> Unit,
    payoutFeed: List<PayoutFeedItem>,
    onOpenHowTo: () -> Unit,
    skillzLadder: List<SkillzLevel>,
    onPlaySkillz: (Int) -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("arena_screen"),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when (gameState.phase) {
                GamePhase.IDLE -> ArenaLobby(
                    profile = profileState,
                    gameState = gameState,
                    onPlayRound = onPlayRound,
                    dashboard = rewardsDashboardState,
                    onOpenRewards = onOpenRewards,
                    payoutFeed = payoutFeed,
                    onOpenHowTo = onOpenHowTo,
                    skillzLadder = skillzLadder,
                    onPlaySkillz = onPlaySkillz,
                )
                GamePhase.PLAYING -> ArenaBoard(gameState = gameState, onTileTap = onTileTap)
                GamePhase.SUMMARY -> ArenaSummary(
                    gameState = gameState,
                    onPlayRound = onPlayRound,
                    onPlaySkillz = onPlaySkillz,
                    onDismissResult = onDismissResult,
                )
            }
        }
    }
}

@Composable
private fun ArenaLobby(
    profile: UserProfile?,
    gameState: ArenaGameState,
    onPlayRound: () -> Unit,
    dashboard: RewardsDashboard?,
    onOpenRewards: () -> Unit,
    payoutFeed: List<PayoutFeedItem>,
    onOpenHowTo: () -> Unit,
    skillzLadder: List<SkillzLevel>,
    onPlaySkillz: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OxyonIdentity(modifier = Modifier.weight(1f))
        if (profile != null) GemBalanceChip(gems = profile.gemBalance)
    }
    if (profile != null) StreakCard(profile)
    Button(
        onClick = onPlayRound,
        enabled = !gameState.isSyncingResult,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .testTag("play_button"),
    ) {
        Text(
            if (gameState.isSyncingResult) "Starting…"
            else "Play blitz · ${ArenaGameState.ROUND_DURATION_MS / 1000}s",
            style = MaterialTheme.typography.titleMedium,
        )
    }
    TextButton(
        onClick = onOpenHowTo,
        modifier = Modifier.testTag("how_to_link"),
    ) { Text("How to play & earn ›") }
    if (dashboard != null) {
        RewardsDashboardCard(dashboard = dashboard, compact = true, onOpen = onOpenRewards)
    }
    if (payoutFeed.isNotEmpty()) PayoutMarquee(payoutFeed)
    SkillzLadderCard(
        ladder = skillzLadder.ifEmpty { defaultSkillzLadder() },
        enabled = !gameState.isSyncingResult,
        onPlay = onPlaySkillz,
    )
}

@Composable
private fun StreakCard(profile: UserProfile) {
    val streak = streakStatus(profile.streak)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, StreakOrange.copy(alpha = if (streak.atRisk) 0.7f else 0.3f)),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                if (streak.days > 0) "🔥 ${streak.days}-day streak" else "No streak yet",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = StreakOrange,
                modifier = Modifier.testTag("streak_days"),
            )
            Text(
                when {
                    streak.days == 0L -> "Play a run today to start a streak."
                    streak.playedToday -> "Played today ✓ Come back tomorrow."
                    streak.saverWillCover -> "You missed a day: a streak saver covers it if you play today."
                    streak.atRisk -> "Play a run today to keep your streak."
                    else -> "Play a run today."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("streak_status"),
            )
            if (streak.savers > 0) {
                Text(
                    "Streak savers: ${streak.savers}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun ArenaBoard(gameState: ArenaGameState, onTileTap: (Int) -> Unit) {
    val level = gameState.level
    if (gameState.mode == "skillz" && level != null) {
        Text(
            "Skillz level $level · pass ${SkillzRules.passScore(level)}",
            style = MaterialTheme.typography.titleMedium,
            color = SeasonCyan,
            modifier = Modifier.testTag("arena_level"),
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        ArenaStat(
            label = "TIME",
            // Rounded up, so the clock shows 1s until the very end.
            value = "${(gameState.timeRemainingMs + 999) / 1000}s",
            tag = "arena_time",
        )
        ArenaStat(label = "SCORE", value = gameState.score.toString(), tag = "arena_score")
        ArenaStat(
            label = "COMBO",
            value = gameState.combo.toString(),
            tag = "arena_combo",
        )
    }
    LinearProgressIndicator(
        progress = {
            if (gameState.totalDurationMs > 0) {
                (gameState.timeRemainingMs.toFloat() / gameState.totalDurationMs).coerceIn(0f, 1f)
            } else {
                0f
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("arena_grid"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        gameState.tiles.chunked(3).forEach { rowTiles ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                rowTiles.forEach { tile ->
                    ArenaTile(
                        tile = tile,
                        onTap = { onTileTap(tile.index) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
    Text(
        "Pulse 10 · Star gem 25 · Hazard −15. Hits in a row raise the multiplier; a miss resets it.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun ArenaStat(label: String, value: String, tag: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            value,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag(tag),
        )
    }
}

@Composable
private fun ArenaTile(tile: PulseTile, onTap: () -> Unit, modifier: Modifier = Modifier) {
    val accent = when (tile.kind) {
        TileKind.EMPTY -> MaterialTheme.colorScheme.outline
        TileKind.PULSE -> MaterialTheme.colorScheme.primary
        TileKind.STAR_GEM -> RewardGold
        TileKind.HAZARD -> SignalRed
    }
    val shape = MaterialTheme.shapes.large
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(
                if (tile.kind == TileKind.EMPTY) MaterialTheme.colorScheme.surface
                else accent.copy(alpha = 0.16f),
            )
            .border(1.dp, accent.copy(alpha = if (tile.kind == TileKind.EMPTY) 0.4f else 0.9f), shape)
            .clickable(onClick = onTap)
            .testTag("tile_${tile.index}")
            .semantics {
                // Targets are named by kind so they can be found; empty tiles carry no name.
                if (tile.kind != TileKind.EMPTY) contentDescription = tile.kind.name
            },
        contentAlignment = Alignment.Center,
    ) {
        when (tile.kind) {
            TileKind.EMPTY -> Unit
            TileKind.PULSE -> SignalReticle(color = accent, modifier = Modifier.fillMaxSize(0.8f))
            TileKind.STAR_GEM -> Icon(
                Icons.Filled.Diamond,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(40.dp),
            )
            TileKind.HAZARD -> Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(40.dp),
            )
        }
    }
}

@Composable
private fun ArenaSummary(
    gameState: ArenaGameState,
    onPlayRound: () -> Unit,
    onPlaySkillz: (Int) -> Unit,
    onDismissResult: () -> Unit,
) {
    val summary = gameState.lastSummary
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("round_summary"),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, RewardGold.copy(alpha = 0.5f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when {
                gameState.isSyncingResult -> {
                    CircularProgressIndicator()
                    Text(
                        "Verifying your run…",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.testTag("summary_syncing"),
                    )
                }
                summary != null -> SummaryLines(summary)
                else -> {
                    Text(
                        "Score ${gameState.score}",
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("summary_score"),
                    )
                    Text(
                        "This run couldn't be verified, so it wasn't saved.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("summary_error"),
                    )
                }
            }
        }
    }
    val replayLevel = summary?.skillzLevel?.takeIf { summary.mode == "skillz" }
    Button(
        onClick = { if (replayLevel != null) onPlaySkillz(replayLevel) else onPlayRound() },
        enabled = !gameState.isSyncingResult,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .testTag("play_again_button"),
    ) { Text(if (replayLevel != null) "Play level $replayLevel again" else "Play again") }
    OutlinedButton(
        onClick = onDismissResult,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("dismiss_result"),
    ) { Text("Done") }
}

@Composable
private fun SummaryLines(summary: RoundSyncSummary) {
    val level = summary.skillzLevel
    val skillz = summary.mode == "skillz" && level != null
    Text(
        when {
            skillz && summary.skillzPassed -> "Level $level passed!"
            skillz -> "Level $level not passed"
            else -> "Run complete"
        },
        style = MaterialTheme.typography.titleLarge,
        color = if (skillz) SeasonCyan else MaterialTheme.colorScheme.primary,
    )
    Text(
        summary.score.toString(),
        style = MaterialTheme.typography.displaySmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.testTag("summary_score"),
    )
    Text(
        "Max combo ${summary.maxCombo}",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.testTag("summary_combo"),
    )
    Text(
        "+${summary.gemsEarned} Points",
        style = MaterialTheme.typography.titleMedium,
        color = RewardGold,
        modifier = Modifier.testTag("summary_points"),
    )
    if (summary.isNewPersonalBest) {
        SummaryNote("New personal best!", Color.Unspecified, "summary_personal_best")
    }
    if (summary.streakDays > 0) {
        SummaryNote("🔥 ${summary.streakDays}-day streak", StreakOrange, "summary_streak")
    }
    if (summary.isNewSeasonBest) {
        SummaryNote("New season best: ${summary.seasonBest}", SeasonCyan, "summary_season")
    } else if (summary.seasonBest > 0) {
        SummaryNote("Season best ${summary.seasonBest}", Color.Unspecified, "summary_season")
    }
    if (skillz) {
        SummaryNote(
            if (summary.skillzPassed) "Pass score ${summary.skillzPassScore} reached"
            else "Score ${summary.skillzPassScore} to pass",
            Color.Unspecified,
            "summary_skillz",
        )
        summary.skillzUnlockedLevel?.let { unlocked ->
            SummaryNote("Level $unlocked unlocked!", SeasonCyan, "summary_unlocked")
        }
    }
}

@Composable
private fun SummaryNote(text: String, color: Color, tag: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold,
        color = color,
        modifier = Modifier.testTag(tag),
    )
}
