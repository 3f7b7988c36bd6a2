/*
 * Renders a weekly season leaderboard from a UiState. While loading it shows a spinner, on error a
 * message with a retry button, and on success a lazy list with a header card and one card per
 * ranked row. SeasonScreen keeps a remembered clock and runs two effects: one calls onLoad once on
 * entry, and the other ticks every minute, updates the clock and calls onLoad again once the
 * loaded board's end time has passed. The clock value flows down into SeasonBoardList, which
 * formats the remaining time, hides blocked players and passes each row to SeasonRowCard for
 * highlighting.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.SeasonBoard
import com.example.data.model.SeasonRow
import com.example.data.model.UiState
import com.example.ui.components.AvatarBadgeIcon
import com.example.ui.components.SeasonCyan
import kotlinx.coroutines.delay

/**
 * Clamps negative input to zero and truncates to whole minutes, so seconds never round up. Only
 * the two largest units are shown. For example, 90,061,000 ms gives 1501 minutes, which is 1 day,
 * 1 hour and 1 minute, shown as "1d 1h"; any remainder under a minute, including a time already
 * past, gives "0m".
 */
internal fun seasonTimeLeft(remainingMs: Long): String {
    val totalMinutes = remainingMs.coerceAtLeast(0L) / 60_000L
    // A day is 1440 minutes; the hours and minutes below are what is left after whole days and
    // whole hours.
    val days = totalMinutes / (60 * 24)
    val hours = (totalMinutes % (60 * 24)) / 60
    val minutes = totalMinutes % 60
    return when {
        // The hours part appears even when it is zero, for example "2d 0h".
        days > 0L -> "${days}d ${hours}h"
        hours > 0L -> "${hours}h ${minutes}m"
        else -> "${minutes}m"
    }
}

/**
 * Owns the clock and the reload triggers; the body only branches on the current state.
 */
@Composable
fun SeasonScreen(
    seasonState: UiState<SeasonBoard>,
    currentUserId: String,
    blockedUserIds: Set<String>,
    onLoad: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clock is refreshed every minute; once the season has ended the
    // board is loaded again.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The ticking effect is keyed on Unit and never restarts, so it reads the newest seasonState
    // through this holder instead of the value captured at first composition.
    val latestState = rememberUpdatedState(seasonState)
    // Keyed on Unit, so it runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { onLoad() }
    LaunchedEffect(Unit) {
        // Loops until the effect leaves composition, which cancels the pending delay.
        while (true) {
            delay(60_000L)
            // Writing the state makes its readers recompose, so the countdown moves forward one
            // minute per tick.
            nowMs.longValue = System.currentTimeMillis()
            val board = (latestState.value as? UiState.Success)?.data
            // The range starts at 1, so an end time of 0 or less never triggers a reload. With
            // endsAtMs 1000 and now 2000 it reloads, and it repeats every minute while the old
            // ended board is still shown; during Loading the cast yields null and nothing fires.
            if (board != null && board.endsAtMs in 1..nowMs.longValue) {
                onLoad()
            }
        }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("season_screen"),
    ) {
        when (seasonState) {
            is UiState.Loading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
            )
            is UiState.Error -> Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(seasonState.message, style = MaterialTheme.typography.bodyMedium)
                // Retry calls the same onLoad used on entry.
                OutlinedButton(onClick = onLoad) { Text("Retry") }
            }
            is UiState.Success -> SeasonBoardList(
                board = seasonState.data,
                currentUserId = currentUserId,
                blockedUserIds = blockedUserIds,
                nowMs = nowMs.longValue,
            )
        }
    }
}

/**
 * Builds the header and rows for a loaded board using the time passed in from SeasonScreen.
 */
@Composable
private fun SeasonBoardList(
    board: SeasonBoard,
    currentUserId: String,
    blockedUserIds: Set<String>,
    nowMs: Long,
) {
    // Blocked players are hidden from the list while ranks stay as they are.
    // The current user is never hidden.
    val visibleTop = board.top.filter {
        // Rows keep their original rank field, so hiding the player ranked 2 leaves ranks 1 and 3
        // shown with a gap.
        it.userId == currentUserId || it.userId !in blockedUserIds
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "season_header") {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
                border = BorderStroke(1.dp, SeasonCyan.copy(alpha = 0.5f)),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = "Weekly season",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = SeasonCyan,
                    )
                    // nowMs only advances each minute and seasonTimeLeft truncates, so the figure
                    // can lag the real remainder by up to about two minutes.
                    Text(
                        text = "Ends in ${seasonTimeLeft(board.endsAtMs - nowMs)} · " +
                            "resets Monday 00:00 UTC",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("season_countdown"),
                    )
                    Text(
                        text = "Top ${board.awardPlaces} when the week ends earn " +
                            "the Season Top 10 badge.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // myRounds is checked first, so a user with no runs sees the prompt even if
                    // myRank is set. A user with runs but no rank is reported as outside the top,
                    // using the unfiltered size of top.
                    Text(
                        text = when {
                            board.myRounds == 0L -> "You haven't played this week yet. One run puts you on the board."
                            board.myRank != null -> "You: #${board.myRank} · best ${board.myBest} · ${board.myRounds} runs"
                            else -> "You: best ${board.myBest} · ${board.myRounds} runs (outside the top ${board.top.size})"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.testTag("season_me"),
                    )
                }
            }
        }
        // Also shown when every row was filtered out as blocked; the header card is always present
        // above it.
        if (visibleTop.isEmpty()) {
            item(key = "season_empty") {
                Text(
                    text = "No runs posted this week yet. Be the first.",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
        }
        // Keys are built from userId, so two rows with the same userId would give duplicate keys,
        // which LazyColumn rejects at runtime.
        items(visibleTop.size, key = { "season_${visibleTop[it].userId}" }) { index ->
            val row = visibleTop[index]
            SeasonRowCard(
                row = row,
                isMe = row.userId == currentUserId,
                awardPlaces = board.awardPlaces,
            )
        }
    }
}

/**
 * Applies two separate highlights: a tinted background for the current user and a cyan border for
 * award places.
 */
@Composable
private fun SeasonRowCard(
    row: SeasonRow,
    isMe: Boolean,
    awardPlaces: Int,
) {
    val container = if (isMe) {
        SeasonCyan.copy(alpha = 0.12f)
    } else {
        MaterialTheme.colorScheme.surface
    }
    // A row is an award place when rank is at most awardPlaces; with awardPlaces 10, ranks 1 to 10
    // get the border, and with 0 no row does.
    val border = if (row.rank <= awardPlaces) {
        BorderStroke(1.dp, SeasonCyan.copy(alpha = 0.35f))
    } else {
        null
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("season_row_${row.rank}"),
        colors = CardDefaults.cardColors(containerColor = container),
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed width keeps avatars and names lined up whether the rank has one digit or
            // three.
            Text(
                "#${row.rank}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = if (row.rank <= awardPlaces) SeasonCyan
                else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.width(44.dp),
            )
            AvatarBadgeIcon(badgeId = row.avatarBadge, size = 32.dp)
            // The weight lets this column take the leftover width, which pushes the score to the
            // end; long names are cut to one line with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (isMe) "${row.displayName} (you)" else row.displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${row.rounds} runs this week",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Shows this week's best score as a plain number with no formatting.
            Text(
                row.seasonBest.toString(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
