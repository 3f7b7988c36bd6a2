/*
 * Renders one friend as a leaderboard-style row: rank, avatar badge, name with round count, best
 * score and a Remove button. The row removes nothing itself; the button only writes the entry into
 * the removeTarget state it shares with its caller, which reads that state to act on it. Every
 * Remove button is disabled while busyActionId is non-null.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.FriendEntry
import com.example.ui.components.AvatarBadgeIcon

// Setting removeTarget asks the screen to confirm removing this friend.
@Composable
internal fun FriendRow(
    index: Int,
    entry: FriendEntry,
    busyActionId: String?,
    removeTarget: MutableState<FriendEntry?>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "#${index + 1}",
            style = MaterialTheme.typography.titleMedium,
        )
        AvatarBadgeIcon(entry.avatarBadge, 36.dp)
        // weight(1f) gives this column all the width left after the fixed-size items, so a long
        // name is cut with an ellipsis instead of pushing the score and button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = entry.displayName,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "${entry.gamesPlayed} rounds",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            text = "${entry.bestScore}",
            style = MaterialTheme.typography.titleLarge,
        )
        TextButton(
            onClick = { removeTarget.value = entry },
            modifier = Modifier.testTag("remove_friend_${entry.userId}"),
            enabled = busyActionId == null,
        ) {
            Text("Remove")
        }
    }
}
