/*
 * Renders one blocked player as a single row: a one-line, ellipsized name label that fills the
 * spare width, followed by an Unblock button that passes the row's id to onUnblock.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Falls back to the last four characters of the id when no name is known.
@Composable
internal fun BlockedRow(
    names: Map<String, String>,
    id: String,
    busyActionId: String?,
    onUnblock: (String) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = names[id] ?: "Player …${id.takeLast(4)}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        OutlinedButton(
            onClick = { onUnblock(id) },
            modifier = Modifier.testTag("unblock_$id"),
            enabled = busyActionId == null,
        ) {
            Text("Unblock")
        }
    }
}
