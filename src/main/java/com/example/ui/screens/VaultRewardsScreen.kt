/*
 * Renders the account and rewards screen from several independent UiState values and sends every
 * user action out through callbacks, so the only state it keeps itself is whether the rename or
 * delete dialog is open. The screen body depends entirely on the profile state: the claim, payout
 * and rewards states are read only once a profile has loaded. A single shared busyActionId string
 * both disables buttons and switches their labels, with null meaning that no action is running.
 * The two private dialogs report back through callbacks, and VaultRewardsScreen closes each dialog
 * before forwarding the result.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import com.example.data.model.CryptoPayoutTier
import com.example.data.model.GameCatalog
import com.example.data.model.PayoutRequest
import com.example.data.model.RewardClaim
import com.example.data.model.RewardsDashboard
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.model.VaultRewardItem
import com.example.data.web3.RewardNetwork
import com.example.data.web3.WalletProvider
import com.example.ui.components.AvatarBadgeIcon
import com.example.ui.components.RewardsDashboardCard
import com.example.ui.components.WalletConnectionCard
import com.example.data.model.RewardEconomy
import com.example.ui.viewmodel.WalletBalanceUiState

/**
 * Accepts an optional 0x or 0X prefix followed by exactly 40 hex digits, anchored at both ends.
 * For example, 0x followed by 40 hex characters matches, while 39 digits, 41 digits or any non-hex
 * character does not.
 */
private val VALID_XL1_ADDRESS = Regex("^(0[xX])?[a-fA-F0-9]{40}$")

/**
 * Builds everything from hoisted state, so the caller owns all data and side effects. The rewards,
 * cash-out, how-to and delete callbacks have defaults, so a caller can omit them: rewardsState
 * then stays Loading and those buttons do nothing.
 */
@Composable
fun VaultRewardsScreen(
    profileState: UiState<UserProfile>,
    claimsState: UiState<List<RewardClaim>>,
    payoutsState: UiState<List<PayoutRequest>>,
    walletBalanceState: WalletBalanceUiState,
    isRelayerConfigured: Boolean,
    busyActionId: String?,
    onConnectWallet: (String, WalletProvider, RewardNetwork) -> Unit,
    onSelectNetwork: (RewardNetwork) -> Unit,
    onDisconnectWallet: () -> Unit,
    onVerifyWallet: () -> Unit,
    onRefreshWalletBalance: (String, RewardNetwork) -> Unit,
    onRequestCryptoPayout: (CryptoPayoutTier, RewardNetwork) -> Unit,
    rewardsState: UiState<RewardsDashboard> = UiState.Loading,
    onCashOut: () -> Unit = {},
    onOpenHowTo: () -> Unit = {},
    onRedeemReward: (VaultRewardItem) -> Unit,
    onEquipBadge: (String) -> Unit,
    onUpdateDisplayName: (String) -> Unit,
    onShowMessage: (String) -> Unit,
    onSignOutClicked: () -> Unit,
    modifier: Modifier = Modifier,
    onDeleteAccount: () -> Unit = {}
) {
    // Both flags use plain remember, so they survive recomposition but reset to false if the
    // composable leaves composition or the activity is recreated.
    var showRenameDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Only the profile state decides between the spinner, the error text and the full screen.
        // While the profile is loading or has failed, the claims, payouts and rewards states are
        // never read, whatever their values.
        when (profileState) {
            is UiState.Loading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            is UiState.Error -> {
                Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(
                        text = profileState.message,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
            is UiState.Success -> {
                // A successful state with null data still renders, using a default UserProfile, so
                // the screen never depends on the profile being non-null.
                val profile = profileState.data ?: UserProfile()
                val gems = profile.gemBalance
                val unlockedSet = profile.unlockedBadges
                val currentAvatarBadge = profile.avatarBadge
                // Claims and payouts that are still loading or have failed both fall back to an
                // empty list, which hides their sections below instead of showing a spinner or an
                // error.
                val claims = (claimsState as? UiState.Success)?.data ?: emptyList()
                val payouts = (payoutsState as? UiState.Success)?.data ?: emptyList()
                // The claim section appears only when the preferred network is exactly the
                // lowercase string xl1 and the trimmed address passes the regex. An address with
                // surrounding spaces still counts, but an uppercase network value does not.
                val walletLinked = profile.preferredNetwork == "xl1" &&
                    VALID_XL1_ADDRESS.matches(profile.walletAddress.trim())

                // The dialog is composed only while the flag is true. On save the flag is cleared
                // before onUpdateDisplayName runs, so the dialog closes without waiting for the
                // update to finish.
                if (showRenameDialog) {
                    RenamePlayerDialog(
                        initialName = profile.displayName,
                        onDismiss = { showRenameDialog = false },
                        onSave = {
                            showRenameDialog = false
                            onUpdateDisplayName(it)
                        }
                    )
                }

                // The confirm button stays disabled only while the running action is
                // delete_account. The flag is cleared before onDeleteAccount is called, so the
                // dialog disappears as soon as the delete is confirmed.
                if (showDeleteDialog) {
                    DeleteAccountDialog(
                        busy = busyActionId == "delete_account",
                        onDismiss = { showDeleteDialog = false },
                        onConfirm = {
                            showDeleteDialog = false
                            onDeleteAccount()
                        }
                    )
                }

                // The list is capped at 600dp wide and then fills what remains. Inside the
                // TopCenter box, this centres a narrow column on wide screens and uses the full
                // width on phones.
                LazyColumn(
                    modifier = Modifier
                        .widthIn(max = 600.dp)
                        .fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    item {
                        Card(
                            shape = MaterialTheme.shapes.extraLarge,
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.secondary.copy(alpha = 0.55f))
                        ) {
                            Column(
                                modifier = Modifier.padding(20.dp),
                                verticalArrangement = Arrangement.spacedBy(14.dp)
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    AvatarBadgeIcon(badgeId = currentAvatarBadge, size = 50.dp)
                                    Column(verticalArrangement = Arrangement.Top) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(
                                                text = profile.displayName,
                                                style = MaterialTheme.typography.titleLarge
                                            )
                                            // Clicking the icon only sets the local flag.
                                            // RenamePlayerDialog then appears on the next
                                            // recomposition, pre-filled with the current
                                            // displayName.
                                            IconButton(
                                                onClick = { showRenameDialog = true },
                                                modifier = Modifier.testTag("edit_name_button")
                                            ) {
                                                Icon(
                                                    imageVector = Icons.Filled.Edit,
                                                    contentDescription = "Edit display name",
                                                    tint = MaterialTheme.colorScheme.secondary
                                                )
                                            }
                                        }
                                        // This ratio is fixed text. It is not computed from
                                        // RewardEconomy.xl1ForPoints, so changing the conversion does not
                                        // change this label.
                                        Text(
                                            text = "Crypto Rewards Wallet · 1,000 Points = 1 XL1",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }

                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = MaterialTheme.shapes.large,
                                    color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.65f),
                                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.secondary.copy(alpha = 0.45f))
                                ) {
                                    Row(
                                        modifier = Modifier.padding(16.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Column {
                                            Text(
                                                text = "REWARD BALANCE",
                                                style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.onSecondaryContainer
                                            )
                                            Row(
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Icon(
                                                    imageVector = Icons.Filled.Diamond,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(28.dp),
                                                    tint = MaterialTheme.colorScheme.secondary
                                                )
                                                // The headline figure is gemBalance shown with a
                                                // Points label, while the equivalent on the right is
                                                // computed from verifiedPointBalance. The two
                                                // numbers can therefore disagree when the two
                                                // balances differ.
                                                Text(
                                                    text = "$gems Points",
                                                    modifier = Modifier.testTag("vault_balance_text"),
                                                    style = MaterialTheme.typography.headlineMedium,
                                                    color = MaterialTheme.colorScheme.secondary
                                                )
                                            }
                                        }
                                        Column(horizontalAlignment = Alignment.End) {
                                            Text(
                                                text = "VALIDATED EQUIVALENT",
                                                style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.onSecondaryContainer
                                            )
                                            // The XL1 amount comes from
                                            // RewardEconomy.xl1ForPoints, applied to the verified
                                            // balance rather than the displayed gem count.
                                            Text(
                                                text = "${RewardEconomy.xl1ForPoints(profile.verifiedPointBalance)} XL1",
                                                style = MaterialTheme.typography.titleLarge,
                                                color = MaterialTheme.colorScheme.tertiary
                                            )
                                        }
                                    }
                                }

                                // The button only forwards the click. Any sign-out or account
                                // switching happens in the caller.
                                OutlinedButton(
                                    onClick = { onSignOutClicked() },
                                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("sign_out_button"),
                                    shape = MaterialTheme.shapes.medium
                                ) {
                                    Text("Change profile / Sign in another account")
                                }

                                // The button is enabled only when no action of any kind is
                                // running. This prevents opening the delete dialog while, for
                                // example, a cash out or a wallet claim is in progress.
                                TextButton(
                                    onClick = { showDeleteDialog = true },
                                    modifier = Modifier.fillMaxWidth().testTag("delete_account_button"),
                                    enabled = busyActionId == null
                                ) {
                                    Text(
                                        "Delete account and data",
                                        color = MaterialTheme.colorScheme.error
                                    )
                                }
                            }
                        }
                    }

                    item {
                        // The wallet card receives the whole profile and the connect, network,
                        // disconnect and refresh callbacks. Wallet claiming is not passed in: it
                        // is handled by the separate item below.
                        WalletConnectionCard(
                            profile = profile,
                            walletBalanceState = walletBalanceState,
                            busyActionId = busyActionId,
                            onConnectWallet = onConnectWallet,
                            onSelectNetwork = onSelectNetwork,
                            onDisconnectWallet = onDisconnectWallet,
                            onRefreshWalletBalance = onRefreshWalletBalance,
                            onShowMessage = onShowMessage
                        )
                    }

                    // This item exists only for a linked xl1 address. Its title and body text
                    // switch on walletOwnershipVerified, and the claim button is composed only
                    // while ownership is still unverified.
                    if (walletLinked) {
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    text = if (profile.walletOwnershipVerified) "Wallet claimed ✓" else "Claim this wallet",
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(
                                    text = if (profile.walletOwnershipVerified) {
                                        "You proved you hold this address with a signature from Nordvale Keychain."
                                    } else {
                                        "Typing an address only says it is yours. Claiming proves it: Nordvale Keychain signs a free message (no fee, no payment) that links this address to your Nordvale Arcade account."
                                    },
                                    style = MaterialTheme.typography.bodySmall
                                )
                                if (!profile.walletOwnershipVerified) {
                                    // The button is disabled whenever any action is running, not
                                    // just the wallet claim, so two requests cannot be started
                                    // together from this screen.
                                    OutlinedButton(
                                        onClick = onVerifyWallet,
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = busyActionId == null
                                    ) {
                                        // The in-progress label appears only when the running
                                        // action is verify_wallet. When another action is running,
                                        // the button is disabled but still shows its normal label.
                                        Text(
                                            if (busyActionId == "verify_wallet") "Opening Nordvale Keychain..."
                                            else "Claim with Nordvale Keychain"
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The fixed keys on this item and the next one keep their identities stable
                    // while the payout items above them appear or disappear.
                    item(key = "rewards_dashboard") {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "XL1 Rewards", style = MaterialTheme.typography.titleLarge)
                            TextButton(onClick = onOpenHowTo) { Text("How it works") }
                        }
                    }

                    item(key = "rewards_card") {
                        // The rewards card gets busy set to true only for the cash_out action.
                        // Loading shows a bare spinner, and an error shows its message in small
                        // text.
                        when (val dashboard = rewardsState) {
                            is UiState.Success -> RewardsDashboardCard(
                                dashboard = dashboard.data,
                                compact = false,
                                busy = busyActionId == "cash_out",
                                onCashOut = onCashOut
                            )
                            is UiState.Error -> Text(
                                text = dashboard.message,
                                style = MaterialTheme.typography.bodySmall
                            )
                            is UiState.Loading -> CircularProgressIndicator()
                        }
                    }

                    // The heading and the payout rows are added together, so an empty or failed
                    // payout list leaves no empty section title behind.
                    if (payouts.isNotEmpty()) {
                        item {
                            Text(
                                text = "XL1 Payout Requests",
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                        // Keys in a lazy list must be unique across the whole column. The payout_,
                        // reward_ and claim_ prefixes keep equal ids from different lists apart,
                        // but two payouts sharing one id would still collide.
                        items(payouts, key = { "payout_${it.id}" }) { payout ->
                            PayoutItem(payout = payout)
                        }
                    }

                    item {
                        Text(
                            text = "Secure Vault Rewards",
                            style = MaterialTheme.typography.titleLarge
                        )
                    }

                    // Earned-only rewards are listed only once their badge is unlocked.
                    val unlockedFiltered = GameCatalog.vaultRewards.filter { catalogReward ->
                        if (catalogReward.earnedOnly) {
                            catalogReward.badgeId in unlockedSet
                        } else {
                            true
                        }
                    }

                    // Rewards that are not earned-only are always listed. An earned-only reward
                    // whose badgeId is, for example, b1 appears only after b1 is in
                    // unlockedBadges, and otherwise it is left out of the list entirely rather
                    // than shown as locked.
                    items(unlockedFiltered, key = { "reward_${it.id}" }) { item ->
                        RewardItem(
                            item = item,
                            unlockedSet = unlockedSet,
                            currentAvatarBadge = currentAvatarBadge,
                            gems = gems,
                            busyActionId = busyActionId,
                            onEquipBadge = onEquipBadge,
                            onRedeemReward = onRedeemReward
                        )
                    }

                    // Like payouts, the ledger heading and rows appear only when there is at least
                    // one claim. Claims that are still loading or have failed show nothing.
                    if (claims.isNotEmpty()) {
                        item {
                            Text(
                                text = "Claim History Ledger",
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                        // Claim rows are keyed by id with a claim_ prefix, so a row keeps its
                        // identity when items above it change.
                        items(claims, key = { "claim_${it.id}" }) { claim ->
                            ClaimItem(claim = claim)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Collects a new player tag and hands it to onSave. The caller decides whether to close the dialog
 * and how to apply the new name.
 */
@Composable
private fun RenamePlayerDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // The field starts from initialName. Because the dialog leaves composition whenever it closes,
    // each time it opens it starts again from the current name rather than an earlier unsaved
    // edit.
    var text by remember { mutableStateOf(initialName) }
    // Save is enabled only when the trimmed text has at least 3 characters, so a value such as two
    // spaces around ab stays disabled. The value passed to onSave is the text as typed, without
    // trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSave(text) },
                enabled = text.trim().length >= 3,
                modifier = Modifier.testTag("confirm_rename_button")
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Choose your player tag") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An edit that would make the text longer than 24 characters is dropped as a
                // whole. For example, pasting 10 characters into a 20-character tag leaves the
                // field unchanged instead of cutting the paste short.
                OutlinedTextField(
                    value = text,
                    onValueChange = { if (it.length <= 24) text = it },
                    label = { Text("Player tag (3-24 chars)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("rename_input")
                )
                Text(
                    text = "Your tag is public on the leaderboard. Don't use your real name or personal details. Offensive tags can be reported and reset.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    )
}

/**
 * Asks for confirmation before deletion and performs none of the work itself. Confirming only
 * calls onConfirm, and busy only disables the confirm button.
 */
@Composable
private fun DeleteAccountDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Tapping outside the dialog and pressing Cancel both call onDismiss, so only the red Delete
    // button reaches onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                ),
                modifier = Modifier.testTag("confirm_delete_account_button")
            ) { Text("Delete") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Delete account permanently?") },
        text = {
            Text("This permanently removes your profile, leaderboard entry, scores, wallet links and submitted M2M record. It cannot be undone.")
        }
    )
}
