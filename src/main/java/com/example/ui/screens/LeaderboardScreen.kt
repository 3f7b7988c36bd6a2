/*
 * Shows the live global leaderboard and sends block and report actions back through callbacks.
 * LeaderboardScreen numbers entries by their position in the received list, then drops blocked
 * players except the viewer, and lays out one LeaderboardRow per remaining entry. Tapping Report
 * stores that entry in reportTarget, which opens ReportTagDialog; the dialog collects one reason
 * from REPORT_REASONS and, on confirm, clears reportTarget and calls onReportTag. Block calls
 * onBlockPlayer directly, with no confirmation.
 */
package com.example.ui.screens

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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.LeaderboardEntry
import com.example.data.model.UiState
import com.example.data.repository.REPORT_REASONS
import com.example.ui.components.AvatarBadgeIcon
import com.example.ui.components.SeasonCyan

/** "personal_info" reads as "Personal info". */
private fun reportReasonLabel(reason: String): String =
    reason.replace('_', ' ').replaceFirstChar { it.uppercase() }

/**
 * The live global leaderboard. Blocked players are hidden (never the own row); every other row
 * offers block and report.
 */
@Composable
fun LeaderboardScreen(
    currentUserId: String,
    leaderboardState: UiState<List<LeaderboardEntry>>,
    blockedIds: Set<String>,
    busyActionId: String?,
    onBlockPlayer: (String) -> Unit,
    onReportTag: (userId: String, reason: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row whose tag is being reported; null while the dialog is closed.
    var reportTarget by remember { mutableStateOf<LeaderboardEntry?>(null) }
    // The Box fills the screen so the loading and error states can center with align.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("leaderboard_screen"),
    ) {
        // Loading and Error replace the list; only Success builds rows.
        when (leaderboardState) {
            is UiState.Loading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
            )
            is UiState.Error -> Text(
                leaderboardState.message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
            )
            is UiState.Success -> {
                // Ranks come from the full list, so hiding a player leaves a gap.
                val ranked = leaderboardState.data.mapIndexed { index, entry -> index + 1 to entry }
                    .filter { (_, entry) ->
                        entry.userId == currentUserId || entry.userId !in blockedIds
                    }
                // Lazy list of the ranked rows, tagged for UI tests.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("leaderboard_list"),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Empty after filtering, which covers both an empty list and one made up only
                    // of blocked players.
                    if (ranked.isEmpty()) {
                        // Keyed like the rows so the list has no unkeyed item.
                        item(key = "leaderboard_empty") {
                            Text(
                                "No scores yet. Be the first.",
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(top = 16.dp),
                            )
                        }
                    }
                    // Keyed by userId; each pair splits into rank and entry. Example: list [A, B,
                    // C] with B blocked gives rows #1 A and #3 C.
                    items(ranked, key = { "leaderboard_${it.second.userId}" }) { (rank, entry) ->
                        LeaderboardRow(
                            rank = rank,
                            entry = entry,
                            isMe = entry.userId == currentUserId,
                            busyActionId = busyActionId,
                            onBlockPlayer = onBlockPlayer,
                            onReport = { reportTarget = entry },
                        )
                    }
                }
            }
        }
    }
    // Shown while reportTarget is set. Confirm clears it first, then reports the captured target's
    // userId with the chosen reason; busy makes the dialog's confirm unavailable.
    reportTarget?.let { target ->
        ReportTagDialog(
            entry = target,
            busy = busyActionId != null,
            onDismiss = { reportTarget = null },
            onConfirm = { reason ->
                reportTarget = null
                onReportTag(target.userId, reason)
            },
        )
    }
}

/**
 * One leaderboard card. isMe both tints the card and hides the action buttons, so players never
 * get Report or Block on their own row.
 */
@Composable
private fun LeaderboardRow(
    rank: Int,
    entry: LeaderboardEntry,
    isMe: Boolean,
    busyActionId: String?,
    onBlockPlayer: (String) -> Unit,
    onReport: () -> Unit,
) {
    // The own row gets a light cyan tint; others use the plain surface color.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("leaderboard_row_${entry.userId}"),
        colors = CardDefaults.cardColors(
            containerColor = if (isMe) SeasonCyan.copy(alpha = 0.12f)
            else MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The fixed 44dp width keeps avatars and names lined up whether the rank has one
                // digit or three.
                Text(
                    "#$rank",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.width(44.dp),
                )
                // Avatar badge, drawn from the entry's badge id at 32dp.
                AvatarBadgeIcon(badgeId = entry.avatarBadge, size = 32.dp)
                // weight(1f) lets the name column take the leftover width, keeping the score at
                // the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // One line with ellipsis, so a long name cannot push the score out; the own
                    // row gets "(you)" appended.
                    Text(
                        if (isMe) "${entry.displayName} (you)" else entry.displayName,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Rounds played, shown under the name.
                    Text(
                        "${entry.gamesPlayed} rounds",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Best score at the right of the row.
                Text(
                    entry.bestScore.toString(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Actions are left out for the viewer's own row.
            if (!isMe) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Only opens the dialog through onReport; the report itself is sent later from
                    // the dialog.
                    TextButton(
                        onClick = onReport,
                        enabled = busyActionId == null,
                        modifier = Modifier.testTag("report_${entry.userId}"),
                    ) { Text("Report tag") }
                    // Blocks at once with this row's userId; like Report it is disabled while any
                    // action is busy.
                    TextButton(
                        onClick = { onBlockPlayer(entry.userId) },
                        enabled = busyActionId == null,
                        modifier = Modifier.testTag("block_${entry.userId}"),
                    ) { Text("Block", color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}

/**
 * Reason picker for one entry. It only exists while reportTarget is set, so each opening starts
 * with no reason selected.
 */
@Composable
private fun ReportTagDialog(
    entry: LeaderboardEntry,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Null until the user picks a reason; while null the Report button stays disabled.
    var reason by remember { mutableStateOf<String?>(null) }
    // Dismissing or Cancel closes the dialog through onDismiss without reporting.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { reason?.let(onConfirm) },
                enabled = reason != null && !busy,
                modifier = Modifier.testTag("confirm_report"),
            ) { Text("Report") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Report \"${entry.displayName}\"") },
        text = {
            Column(modifier = Modifier.selectableGroup()) {
                // Prompt above the reason options.
                Text(
                    "Why should this tag be reviewed?",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // One row per reason in REPORT_REASONS order; the whole row is selectable with the
                // radio-button role, inside a selectableGroup so the options form one group.
                REPORT_REASONS.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = reason == option,
                                onClick = { reason = option },
                                role = Role.RadioButton,
                            )
                            .testTag("report_reason_$option")
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // onClick is null so the row alone handles the tap; the radio button only
                        // mirrors the selection.
                        RadioButton(selected = reason == option, onClick = null)
                        // The stored value stays the raw reason key; only the shown text goes
                        // through reportReasonLabel.
                        Text(reportReasonLabel(option), style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
    )
}
