/*
 * Draws one row of a ranked board from a SkillzRow: rank, avatar badge, name, optional run count,
 * and the best score with a label the caller supplies. Private rows show PRIVATE_PLAYER_TAG
 * instead of the display name. The own row gets a cyan tint, a cyan border and a cyan rank, and
 * when nextRow is given it also shows the score gap to that row.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.PRIVATE_PLAYER_TAG
import com.example.data.model.SkillzRow
import com.example.ui.components.AvatarBadgeIcon
import com.example.ui.components.SeasonCyan

/**
 * One ranked row of a board. The own row is tinted and, when a row follows it, shows the lead
 * over that next row.
 */
@Composable
fun RankRow(
    row: SkillzRow,
    isOwn: Boolean,
    nextRow: SkillzRow?,
    scoreLabel: String,
    showRuns: Boolean,
) {
    // The private check comes first, so a private own row reads as the private tag followed by
    // "(you)".
    val name = if (row.private) PRIVATE_PLAYER_TAG else row.displayName
    // The card is tagged by userId; tint and border are both switched by isOwn.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("rank_row_${row.userId}"),
        colors = CardDefaults.cardColors(
            containerColor = if (isOwn) SeasonCyan.copy(alpha = 0.12f)
            else MaterialTheme.colorScheme.surface,
        ),
        border = if (isOwn) BorderStroke(1.dp, SeasonCyan.copy(alpha = 0.35f)) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The rank comes from row.rank, not from where the row sits in its list; the fixed
            // 44dp width keeps the names aligned.
            Text(
                "#${row.rank}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = if (isOwn) SeasonCyan else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.width(44.dp),
            )
            // Avatar badge from the row's badge id.
            AvatarBadgeIcon(badgeId = row.avatarBadge, size = 32.dp)
            // weight(1f) gives the text column the leftover width and keeps the score column at
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // One line with ellipsis so a long name cannot push the score aside.
                Text(
                    if (isOwn) "$name (you)" else name,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The run count only shows when the caller asks for it.
                if (showRuns) {
                    Text(
                        "${row.runs} runs",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The gap needs both the own flag and a following row; the last row on the board
                // gets no gap line.
                if (isOwn && nextRow != null) {
                    // Example: best 1200, next row rank 4 with best 950, gives "250 ahead of #4".
                    Text(
                        "${row.best - nextRow.best} ahead of #${nextRow.rank}",
                        style = MaterialTheme.typography.bodySmall,
                        color = SeasonCyan,
                    )
                }
            }
            // Right-aligned column stacking the score above its label.
            Column(horizontalAlignment = Alignment.End) {
                // Best score as plain digits.
                Text(
                    row.best.toString(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                // The label is whatever the caller passes, shown small under the score.
                Text(
                    scoreLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
