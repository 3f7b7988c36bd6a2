/*
 * Shows the player's social data: a card with their friend code and the friends-only switch, an
 * add-by-code field, the friends list and, when there are any, the blocked players. FriendsScreen
 * asks for a reload once on entry and switches on socialState; FriendsList lays out the Success
 * case in a LazyColumn. Removing is a two-step flow: removeTarget is created in FriendsScreen and
 * passed down, and while it holds a friend a confirmation dialog is shown whose confirm calls
 * onRemoveFriend. All actions leave through callbacks, and the add button, the switch and the
 * remove confirmation stay disabled while busyActionId is set.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.FriendEntry
import com.example.data.model.LeaderboardEntry
import com.example.data.model.SocialData
import com.example.data.model.UiState

/**
 * Friends, the friend code and the blocked list. The social data is loaded once on entry; the
 * ViewModel reloads it after each action.
 */
@Composable
fun FriendsScreen(
    socialState: UiState<SocialData>,
    leaderboard: List<LeaderboardEntry>,
    busyActionId: String?,
    onRefresh: () -> Unit,
    onAddFriend: (String) -> Unit,
    onRemoveFriend: (String) -> Unit,
    onUnblock: (String) -> Unit,
    onSetFriendsOnly: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on Unit, so it runs once when the screen enters composition.
    LaunchedEffect(Unit) { onRefresh() }
    // FriendRow sets this to ask for a confirmation before removing.
    val removeTarget = remember { mutableStateOf<FriendEntry?>(null) }
    // The Box fills the screen so the spinner and the error column can center with align.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("friends_screen"),
    ) {
        // Loading and Error replace the whole list; only Success composes FriendsList.
        when (socialState) {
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
                // The error message comes straight from the UiState.
                Text(socialState.message, style = MaterialTheme.typography.bodyMedium)
                // Retry calls the same onRefresh as the entry effect, so a failed load can be
                // repeated by hand.
                OutlinedButton(onClick = onRefresh) { Text("Retry") }
            }
            is UiState.Success -> FriendsList(
                data = socialState.data,
                leaderboard = leaderboard,
                busyActionId = busyActionId,
                removeTarget = removeTarget,
                onAddFriend = onAddFriend,
                onUnblock = onUnblock,
                onSetFriendsOnly = onSetFriendsOnly,
            )
        }
    }
    // Composed outside the Box, so the dialog shows whenever removeTarget holds a friend, whatever
    // socialState is. Confirm clears removeTarget before calling onRemoveFriend; the userId comes
    // from the captured friend, so clearing first loses nothing, and the dialog closes at once.
    removeTarget.value?.let { friend ->
        AlertDialog(
            onDismissRequest = { removeTarget.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        removeTarget.value = null
                        onRemoveFriend(friend.userId)
                    },
                    enabled = busyActionId == null,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                    modifier = Modifier.testTag("confirm_remove_friend"),
                ) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { removeTarget.value = null }) { Text("Cancel") }
            },
            title = { Text("Remove ${friend.displayName}?") },
            text = { Text("They leave your friends board. You can add them again with their code.") },
        )
    }
}

/**
 * Lays out the loaded social data. Only the typed friend code is local state; everything else is
 * read from data and the caller's callbacks.
 */
@Composable
private fun FriendsList(
    data: SocialData,
    leaderboard: List<LeaderboardEntry>,
    busyActionId: String?,
    removeTarget: MutableState<FriendEntry?>,
    onAddFriend: (String) -> Unit,
    onUnblock: (String) -> Unit,
    onSetFriendsOnly: (Boolean) -> Unit,
) {
    // Held by remember inside FriendsList, so the typed text is lost whenever socialState leaves
    // Success, for instance while a reload shows Loading.
    var code by remember { mutableStateOf("") }
    // Names for the blocked list; friends' names win over the leaderboard's.
    val names = leaderboard.associate { it.userId to it.displayName } +
        data.friends.associate { it.userId to it.displayName }
    // Static items use fixed string keys and list items use prefixed ids, so each item keeps its
    // identity when the lists change.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("friends_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The first item is the code card; as a keyed item it is laid out before the add row and
        // the lists.
        item(key = "friends_code") {
            // surfaceVariant sets this card apart from the friend rows below.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Caption above the code.
                    Text(
                        "Your friend code",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The code is shown as received, in a large bold style, with a test tag so UI
                    // tests can read it.
                    Text(
                        data.friendCode,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("friend_code"),
                    )
                    // The switch row lays out the label column and the switch side by side.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // weight(1f) gives the texts the leftover width and pushes the switch to
                        // the end.
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Friends only", style = MaterialTheme.typography.bodyLarge)
                            Text(
                                "Hide your tag on the global leaderboard.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // checked comes from data.friendsOnly, not local state, so a toggle only
                        // shows once the caller supplies new data; it is disabled while any action
                        // is busy.
                        Switch(
                            checked = data.friendsOnly,
                            onCheckedChange = onSetFriendsOnly,
                            enabled = busyActionId == null,
                            modifier = Modifier.testTag("friends_only_switch"),
                        )
                    }
                }
            }
        }
        // Add-by-code row: the text field and the Add button.
        item(key = "friends_add") {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Bound to the local code state; singleLine keeps the field one line high.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("Friend code") },
                    singleLine = true,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("friend_code_input"),
                )
                // Sends the trimmed code, so "  ABC " goes out as "ABC". Blank or whitespace-only
                // input keeps the button disabled, as does any busy action; "Adding…" shows only
                // when busyActionId equals "friend_add".
                Button(
                    onClick = { onAddFriend(code.trim()) },
                    enabled = code.isNotBlank() && busyActionId == null,
                    modifier = Modifier.testTag("add_friend_button"),
                ) { Text(if (busyActionId == "friend_add") "Adding…" else "Add") }
            }
        }
        // Section header for the friends list.
        item(key = "friends_title") {
            // The count is the size of data.friends, e.g. "Friends (3)".
            Text(
                "Friends (${data.friends.size})",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        // With no friends the hint item is shown and itemsIndexed below emits nothing.
        if (data.friends.isEmpty()) {
            item(key = "friends_empty") {
                Text(
                    "No friends yet. Share your code or add theirs.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Keyed by userId so rows keep their state when the list reorders; the index is handed to
        // FriendRow along with the shared removeTarget.
        itemsIndexed(data.friends, key = { _, friend -> "friend_${friend.userId}" }) { index, friend ->
            FriendRow(
                index = index,
                entry = friend,
                busyActionId = busyActionId,
                removeTarget = removeTarget,
            )
        }
        // The blocked section, title included, only appears when at least one id is blocked.
        if (data.blockedUserIds.isNotEmpty()) {
            // Section title, with extra top padding to separate it from the friends.
            item(key = "blocked_title") {
                Text(
                    "Blocked players",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // names is built once per composition of FriendsList and the same map is passed to
            // every blocked row together with that row's id.
            items(data.blockedUserIds, key = { "blocked_$it" }) { id ->
                BlockedRow(
                    names = names,
                    id = id,
                    busyActionId = busyActionId,
                    onUnblock = onUnblock,
                )
            }
        }
    }
}
