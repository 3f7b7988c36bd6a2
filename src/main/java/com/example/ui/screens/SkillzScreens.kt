/*
 * Renders the Skillz level ladder as a card and a ranks screen that shows per-level leaderboards.
 * The card turns a list of SkillzLevel rows into tappable lines and reports the chosen level
 * through onPlay. defaultSkillzLadder builds a fresh ladder from SkillzRules. The ranks screen
 * reads its level and period from the last successful board. Every tab, chip and retry calls
 * onLoad, and the caller is expected to answer with a new UiState. The screen then renders
 * loading, error or a filtered list of RankRow entries.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.SkillzBoard
import com.example.data.model.SkillzLevel
import com.example.data.model.SkillzRules
import com.example.data.model.UiState
import com.example.data.model.formatTimeLeft
import com.example.ui.components.SeasonCyan

// ─────────────────────────────────────────────────────────────────────────────
// Skillz — a 10-level ladder. Level 1 starts unlocked; any unlocked level can
// be replayed. Leaderboard per level: Global / This week / Friends.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun SkillzLadderCard(
    ladder: List<SkillzLevel>,
    enabled: Boolean,
    onPlay: (level: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("skillz_ladder"),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, SeasonCyan.copy(alpha = 0.35f)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "BLITZ SKILLZ",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = SeasonCyan,
            )
            Text(
                "Longer runs, 5 seconds at a time. Score ${SkillzRules.passScore(1)} on 20 s " +
                    "(8 points per second) to unlock the next level. Replay any level " +
                    "you've unlocked.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A row's click handler is active only when the card is enabled and that level is
            // unlocked, so onPlay never fires for a locked level or a disabled card.
            ladder.forEach { level ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            enabled = enabled && level.unlocked,
                            onClick = { onPlay(level.level) },
                        )
                        .padding(vertical = 6.dp)
                        .testTag("skillz_level_${level.level}"),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 32.dp width keeps the level titles aligned whether this slot shows
                    // a number or the lock.
                    Text(
                        text = if (level.unlocked) level.level.toString() else "🔒",
                        color = if (level.unlocked) SeasonCyan else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.width(32.dp),
                    )
                    Column(Modifier.weight(1f)) {
                        // Integer division truncates the duration, so a durationMs of 20500 is
                        // shown as "20s".
                        Text(
                            text = "Level ${level.level} · ${level.durationMs / 1000}s",
                            color = if (level.unlocked) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // The order of the branches matters. For example, with passScore 160, a
                        // best of 200 gives "Passed · best 200", a best of 100 gives "Best 100 ·
                        // pass 160", and a best of 0 or less gives "Pass 160".
                        val passText = when {
                            level.best >= level.passScore ->
                                "Passed · best ${level.best}"
                            level.best > 0 ->
                                "Best ${level.best} · pass ${level.passScore}"
                            else ->
                                "Pass ${level.passScore}"
                        }
                        Text(
                            text = passText,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Locked rows get no trailing label. Unlocked rows switch from "Play ›" to
                    // "Replay ›" once any positive best is recorded.
                    if (level.unlocked) {
                        Text(
                            text = if (level.best > 0) "Replay ›" else "Play ›",
                            color = SeasonCyan,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds one entry per level from 1 to SkillzRules.LEVELS, taking duration and pass score from
 * SkillzRules with a best of 0. Every row of this ladder therefore reads "Pass N", and only the
 * unlocked first row shows "Play ›".
 */
fun defaultSkillzLadder(): List<SkillzLevel> =
    (1..SkillzRules.LEVELS).map { n ->
        SkillzLevel(
            level = n,
            durationMs = SkillzRules.durationMs(n),
            passScore = SkillzRules.passScore(n),
            unlocked = n == 1,
            best = 0L,
        )
    }

@Composable
fun SkillzRanksScreen(
    state: UiState<SkillzBoard>,
    currentUserId: String,
    blockedUserIds: Set<String>,
    onLoad: (level: Int, period: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Level and period come only from a Success state. While Loading or Error they fall back to
    // level 1 and "all", so the tabs, chips and Retry all act on that default pair until a board
    // arrives.
    val current = (state as? UiState.Success)?.data
    val level = current?.level ?: 1
    val period = current?.period ?: "all"

    // Keyed on Unit, this runs once each time the screen enters composition. After that, reloads
    // happen only through the tab, chip and Retry callbacks, not when state changes.
    LaunchedEffect(Unit) { onLoad(level, period) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("skillz_ranks"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The first value of each pair is the period id passed to onLoad and compared with
        // board.period. The second value is only the visible label.
        val tabs = listOf(
            "all" to "Global",
            "week" to "This week",
            "friends" to "Friends",
        )
        // A period that matches no tab gives -1, which is clamped to 0, so the indicator sits on
        // Global. Yet no Tab reports itself selected in that case.
        val selectedIndex = tabs.indexOfFirst { it.first == period }.coerceAtLeast(0)
        TabRow(selectedTabIndex = selectedIndex) {
            // Switching tabs keeps the current level and changes only the period.
            tabs.forEach { (id, label) ->
                Tab(
                    selected = period == id,
                    onClick = { onLoad(level, id) },
                    modifier = Modifier.testTag("skillz_period_$id"),
                    text = { Text(label) },
                )
            }
        }

        // Level chip strip — quick switcher so players can pick another level.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The chips cover the same levels as defaultSkillzLadder.
            for (n in 1..SkillzRules.LEVELS) {
                // A chip keeps the current period and changes only the level. For example, a
                // durationMs of 30000 for level 2 gives the label "L2 · 30s".
                FilterChip(
                    selected = n == level,
                    onClick = { onLoad(n, period) },
                    label = { Text("L$n · ${SkillzRules.durationMs(n) / 1000}s") },
                    modifier = Modifier.testTag("skillz_chip_$n"),
                )
            }
        }

        // The tab row and chip strip above stay visible in all three states, so the player can
        // switch level or period even while loading or after an error.
        when (state) {
            is UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is UiState.Error -> Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(state.message)
                // Retry requests the level and period derived above, which in the Error state are
                // the defaults, not necessarily the last pair requested.
                OutlinedButton(onClick = { onLoad(level, period) }) { Text("Retry") }
            }
            is UiState.Success -> {
                val board = state.data
                // Rows from blocked users are dropped, but the current user's own row is always
                // kept, even if their id is in blockedUserIds.
                val rows = board.top.filter { it.userId == currentUserId || it.userId !in blockedUserIds }
                LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Fixed keys for the header and empty items keep them distinct from the
                    // per-user keys used below.
                    item(key = "skillz_head") {
                        Column(
                            modifier = Modifier.padding(4.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                text = "Level ${board.level} · ${board.durationMs / 1000}s · pass ${board.passScore}",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            // Weekly boards show the time left until the Monday
                            // 00:00 UTC reset; other boards don't.
                            if (board.period == "week") {
                                // This is computed once per composition. Nothing here schedules a
                                // refresh, so the countdown only changes when the screen
                                // recomposes.
                                val remainingMs = board.endsAtMs - System.currentTimeMillis()
                                Text(
                                    text = "Resets in ${formatTimeLeft(remainingMs)} · Monday 00:00 UTC",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // If myRank is null, the "#n · " prefix is omitted. For example, rank
                            // 3, best 240 and 7 runs give "You: #3 · best 240 · 7 runs", while a
                            // null rank gives "You: best 240 · 7 runs".
                            val meText = when {
                                board.myRuns == 0L -> "You haven't played this level${if (board.period == "week") " this week" else ""} yet."
                                else -> "You: ${board.myRank?.let { "#$it · " } ?: ""}best ${board.myBest} · ${board.myRuns} runs"
                            }
                            Text(
                                text = meText,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.testTag("skillz_me"),
                            )
                        }
                    }
                    // The header stays in place above this message. Only the Friends period gets
                    // the friends-specific wording.
                    if (rows.isEmpty()) item(key = "skillz_empty") {
                        Text(
                            if (board.period == "friends") "No friends have played this level yet."
                            else "No scores yet. Be the first.",
                            modifier = Modifier.padding(8.dp),
                        )
                    }
                    // Item keys are built from userId, so the filtered rows must not repeat a
                    // userId. nextRow is the entry after the first row equal to this one, and the
                    // last row gets null.
                    items(rows, key = { "skillz_${it.userId}" }) { row ->
                        RankRow(
                            row = row,
                            isOwn = row.userId == currentUserId,
                            nextRow = rows.getOrNull(rows.indexOf(row) + 1),
                            scoreLabel = "score",
                            showRuns = true,
                        )
                    }
                }
            }
        }
    }
}
