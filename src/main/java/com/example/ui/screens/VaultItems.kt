/*
 * Renders three kinds of Vault card: a badge that can be redeemed or equipped, a payout request
 * with its transaction, and a past claim. The cards hold no state of their own beyond a remembered
 * wallet client, which is used only to shorten hashes. User actions leave through the
 * onRedeemReward and onEquipBadge callbacks. A non-null busyActionId disables both of RewardItem's
 * buttons, and only the row whose id matches it shows a progress label. Test tags are built from
 * item, badge, payout and claim ids, so UI tests can find each card and its status.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.PayoutRequest
import com.example.data.model.RewardClaim
import com.example.data.model.VaultRewardItem
import com.example.data.model.formatXl1
import com.example.data.web3.OxyonLinks
import com.example.data.web3.Web3WalletClient
import com.example.ui.components.AvatarBadgeIcon
import com.example.ui.components.RewardGold
import java.math.BigDecimal

/**
 * A vault badge with its cost. Not unlocked: Redeem, enabled when the balance covers the cost and
 * nothing is busy. Unlocked: Equip, or Equipped when it is the current avatar badge.
 */
@Composable
fun RewardItem(
    item: VaultRewardItem,
    unlockedSet: List<String>,
    currentAvatarBadge: String,
    gems: Long,
    busyActionId: String?,
    onEquipBadge: (String) -> Unit,
    onRedeemReward: (VaultRewardItem) -> Unit,
) {
    // Membership is checked by badge id, not item id, so two items that carry the same badge share
    // one unlocked state.
    val unlocked = item.badgeId in unlockedSet
    // Equipped also requires the badge to be unlocked, so a current avatar badge that is missing
    // from unlockedSet still shows Redeem.
    val equipped = unlocked && currentAvatarBadge == item.badgeId
    // Only the equipped card gets the gold border; every other card has none.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("reward_item_${item.id}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = if (equipped) BorderStroke(1.dp, RewardGold.copy(alpha = 0.6f)) else null,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarBadgeIcon(badgeId = item.badgeId, size = 44.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                Text(
                    item.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // earnedOnly is checked before cost, so an earned-only item with cost 0 reads
                // Earned. Otherwise cost 0 reads Free, and a cost of 250 reads 250 Points.
                Text(
                    text = when {
                        item.earnedOnly -> "Earned"
                        item.cost == 0 -> "Free"
                        else -> "${item.cost} Points"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = RewardGold,
                )
            }
            when {
                // Enabled only when gems cover the cost and no action is in flight. With 300 gems,
                // a 250-point item is enabled and a 500-point one is not. The busy label compares
                // busyActionId against item.id.
                !unlocked -> Button(
                    onClick = { onRedeemReward(item) },
                    enabled = gems >= item.cost && busyActionId == null,
                    modifier = Modifier.testTag("redeem_${item.id}"),
                ) { Text(if (busyActionId == item.id) "Redeeming…" else "Redeem") }
                // Reached only when the badge is unlocked but not equipped. Equip passes the badge
                // id, and its busy label compares busyActionId against badgeId rather than
                // item.id. Any other busy action only disables the button.
                !equipped -> OutlinedButton(
                    onClick = { onEquipBadge(item.badgeId) },
                    enabled = busyActionId == null,
                    modifier = Modifier.testTag("equip_${item.badgeId}"),
                ) { Text(if (busyActionId == item.badgeId) "Equipping…" else "Equip") }
                else -> Text(
                    "Equipped",
                    style = MaterialTheme.typography.labelLarge,
                    color = RewardGold,
                    modifier = Modifier.testTag("equipped_${item.badgeId}"),
                )
            }
        }
    }
}

/**
 * A payout request: its amount, status and, once sent, its transaction.
 */
@Composable
fun PayoutItem(payout: PayoutRequest) {
    // Captured here because the click handler below starts the view activity from this context.
    val context = LocalContext.current
    // remember keeps one client across recompositions; this card uses it only to shorten the hash
    // for display.
    val walletClient = remember { Web3WalletClient() }
    // Newer requests carry millionths; older ones only hundredths.
    val amount = if (payout.amountMillionths > 0) {
        // formatXl1 truncates millionths to four decimals, so 1_234_599 shows 1.2345 XL1. A zero
        // or negative millionths count takes the hundredths branch, where 1234 hundredths renders
        // as 12.34 followed by the token symbol.
        formatXl1(payout.amountMillionths)
    } else {
        "${BigDecimal.valueOf(payout.amountHundredths, 2).toPlainString()} ${payout.tokenSymbol}"
    }
    // transaction returns null unless the hash is a full, valid one, and an unrecognised network
    // falls back to mainnet. A null result means no tappable link is offered.
    val txUrl = OxyonLinks.transaction(payout.txHash, payout.network)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("payout_${payout.id}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(amount, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Underscores become spaces, so a status of in_review reads in review. The tag
                // lets tests read the raw status text.
                Text(
                    payout.status.replace('_', ' '),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("payout_status_${payout.id}"),
                )
            }
            // There are three cases: a linkable hash gives a tappable button, a non-blank hash
            // that fails the link check is shown as plain text, and a blank hash shows nothing.
            if (txUrl != null) {
                TextButton(
                    onClick = {
                        // No app to open the link means the tap does nothing.
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(txUrl)))
                        }
                    },
                ) { Text("Tx ${walletClient.shortAddress(payout.txHash)} ›") }
            } else if (payout.txHash.isNotBlank()) {
                Text(
                    "Tx ${walletClient.shortAddress(payout.txHash)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * A past vault claim: the reward's title and what it cost.
 */
@Composable
fun ClaimItem(claim: RewardClaim) {
    // The cost always carries a leading minus, so a claim costing 120 reads -120 Points.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("claim_item_${claim.id}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(claim.rewardTitle, style = MaterialTheme.typography.bodyLarge)
            Text(
                "-${claim.gemCost} Points",
                style = MaterialTheme.typography.labelLarge,
                color = RewardGold,
            )
        }
    }
}
