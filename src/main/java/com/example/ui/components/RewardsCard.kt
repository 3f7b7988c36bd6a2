/*
 * Turns a RewardsDashboard snapshot into ordered status lines and renders them in a Compose card,
 * with a scrolling feed of recent payouts alongside. rewardLines is a plain function of the
 * dashboard and a clock value. RewardsDashboardCard takes that clock from rememberServerNow, which
 * is shifted by the dashboard's clock offset and re-read every 20 seconds, so each countdown text
 * is rebuilt on recomposition. The card has two forms: a compact, tappable summary showing the
 * first two lines, or the full view with the daily cap, the holding schedule, the cash-out button
 * and a browser link to the last paid transaction.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.RewardsDashboard
import com.example.data.model.PayoutFeedItem
import com.example.data.model.formatTimeLeft
import com.example.data.model.formatUtcHour
import com.example.data.model.formatXl1
import com.example.data.model.pointsToXl1
import kotlinx.coroutines.delay

/** Gold accent used across the rewards surfaces. */
val RewardGold = Color(0xFFE8C36A)

/**
 * The status lines of the rewards card, in display order. Kept as plain data
 * rather than composables. A pending cash-out always leads with its
 * scheduled time.
 */
fun rewardLines(d: RewardsDashboard, now: Long): List<RewardLine> {
    // Lines are appended in a fixed priority order, so the compact card, which shows only the
    // first two, favours cash-out status and wallet or eligibility notices over balances and
    // hints.
    val lines = mutableListOf<RewardLine>()
    // The last cash-out is read once here and reused by the status block at the top and the paid
    // and declined lines near the end.
    val last = d.lastCashout

    if (last != null) {
        // The when has no else branch, so "paid", "declined" and any other status add nothing at
        // this point; the first two are handled further down.
        when (last.status) {
            "queued" -> lines += RewardLine(
                "Paying ${formatXl1(last.amountMillionths)} at " +
                    "${formatUtcHour(last.scheduledAtMs)} · in ${formatTimeLeft(last.scheduledAtMs - now)}" +
                    if (last.needsReview) " (a moderator checks it first)" else "",
                highlight = true,
                tag = "reward_payout_eta",
            )
            "in_review" -> lines += RewardLine(
                "${formatXl1(last.amountMillionths)} is waiting for a moderator. We'll pay right after.",
                highlight = true,
                tag = "reward_payout_eta",
            )
            "sending" -> lines += RewardLine(
                "Sending ${formatXl1(last.amountMillionths)} to your wallet now…",
                highlight = true,
                tag = "reward_payout_eta",
            )
        }
    }

    // These branches are exclusive. An unclaimed wallet hides every eligibility message, and the
    // fast-track note appears only once the user is both claimed and eligible.
    if (!d.walletClaimed) {
        lines += RewardLine(
            "Claim your wallet in the Vault to cash out XL1.",
            highlight = true,
            tag = "reward_claim_wallet",
        )
    } else if (!d.eligible) {
        // Lists exactly the requirements that are still missing.
        val missing = buildList {
            // This part is added only when the account-age check fails, and it counts down to
            // unlocksAtMs measured against the server-adjusted now.
            if (!d.accountAgeOk) add("unlocks in ${formatTimeLeft(d.unlocksAtMs - now)}")
            // Pluralises by count: runsNeeded 1 gives "1 more run", and 3 gives "3 more runs".
            // When both parts apply, the joined line reads "Cash-out unlocks in … · 3 more runs".
            if (d.runsNeeded > 0) add("${d.runsNeeded} more run${if (d.runsNeeded == 1) "" else "s"}")
        }
        lines += RewardLine(
            "Cash-out " + missing.joinToString(" · "),
            highlight = true,
            tag = "reward_unlock",
        )
        // The hint is added only in this ineligible branch, right after the unlock line, as a
        // plain line with no highlight.
        lines += RewardLine(
            "Verified with the GeoHackers bot on Discord? Cash out today.",
            highlight = false,
            tag = "reward_discord_hint",
        )
    } else if (d.fastTrack && d.firstPayoutReviewed) {
        // Both fastTrack and firstPayoutReviewed must be true, and this is only reached when the
        // wallet is claimed and the user is eligible.
        lines += RewardLine(
            "Discord verified: you can cash out now. A moderator checks your first payout.",
            highlight = false,
            tag = "reward_fast_track",
        )
    }

    // The amount line is emphasised only when canCashOut is true, so a positive balance that
    // cannot yet be cashed out is shown in the muted style.
    if (d.cashableMillionths > 0) {
        // The largest multiplier among the cashable parts decides the suffix. Parts with
        // multipliers 1, 2 and 5 give " (up to ×5 for holding)". An empty list falls back to 1,
        // which adds no suffix.
        val top = d.cashableParts.maxOfOrNull { it.multiplier } ?: 1
        lines += RewardLine(
            "Cashable now: ${formatXl1(d.cashableMillionths)}" +
                if (top > 1) " (up to ×$top for holding)" else "",
            highlight = d.canCashOut,
            tag = "reward_cashable",
        )
    }

    // The line is added only when the dashboard reports a next cashable time.
    d.nextCashableAtMs?.let { at ->
        lines += RewardLine(
            "More becomes cashable in ${formatTimeLeft(at - now)}",
            highlight = false,
            tag = "reward_next_cashable",
        )
    }

    // Copying into locals lets the compiler smart-cast both nullable values. The line is shown
    // only when both are present and the multiplier is above 1, so a next step of ×1 says nothing.
    val nMul = d.nextMultiplier
    val nMulAt = d.nextMultiplierAtMs
    if (nMulAt != null && nMul != null && nMul > 1) {
        lines += RewardLine(
            "×$nMul on ${pointsToXl1(d.nextMultiplierPoints)} in " +
                "${formatTimeLeft(nMulAt - now)} if you keep holding",
            highlight = false,
            tag = "reward_next_multiplier",
        )
    }

    // This is the same condition that shows the transaction button on the full card, so both
    // appear together.
    if (last?.status == "paid" && last.txHash.isNotEmpty()) {
        lines += RewardLine(
            "Last payout: ${formatXl1(last.amountMillionths)} paid ✓",
            highlight = false,
            tag = "reward_last_paid",
        )
    }
    // A declined cash-out is always highlighted, whatever else has been added.
    if (last?.status == "declined") {
        lines += RewardLine(
            "Your last cash-out was declined. Questions: support@vault.example",
            highlight = true,
            tag = "reward_declined",
        )
    }

    // The fallback makes sure the list is never empty. The card depends on this because it reads
    // lines.first() to pick its border alpha.
    if (lines.isEmpty()) {
        lines += RewardLine(
            "Play verified runs to start holding XL1 rewards.",
            highlight = false,
            tag = "reward_empty",
        )
    }
    return lines
}

/** Live clock in server time, refreshed every 20s so the countdowns tick. */
@Composable
private fun rememberServerNow(offsetMs: Long): Long {
    // The remembered state holds a value from the first frame, before the effect has run.
    val now = remember { mutableLongStateOf(System.currentTimeMillis() + offsetMs) }
    // Keying on offsetMs restarts the loop when the offset changes, and the first pass corrects
    // the value at once. The loop is cancelled when the composable leaves the composition, so the
    // endless while ends there.
    LaunchedEffect(offsetMs) {
        while (true) {
            now.longValue = System.currentTimeMillis() + offsetMs
            delay(20_000)
        }
    }
    // Reading longValue during composition subscribes the caller, so each 20-second write triggers
    // a recomposition.
    return now.longValue
}

/**
 * Rewards dashboard card. [compact] shows only the first two lines and opens
 * [onOpen] on tap; otherwise the full card with the daily cap, the holding
 * multipliers and the cash-out button.
 */
@Composable
fun RewardsDashboardCard(
    dashboard: RewardsDashboard,
    compact: Boolean,
    busy: Boolean = false,
    onCashOut: () -> Unit = {},
    onOpen: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The lines are rebuilt from the dashboard on every recomposition, including each clock tick.
    val now = rememberServerNow(dashboard.clockOffsetMs)
    val lines = rewardLines(dashboard, now)
    val context = LocalContext.current

    // Only the compact card is clickable. The test tag tells the two forms apart, and the border
    // is stronger when the top line is highlighted.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .then(if (compact) Modifier.clickable(onClick = onOpen) else Modifier)
            .testTag(if (compact) "rewards_compact" else "rewards_full"),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(1.dp, RewardGold.copy(alpha = if (lines.first().highlight) 0.7f else 0.3f)),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "XL1 REWARDS",
                    style = MaterialTheme.typography.labelMedium,
                    color = RewardGold,
                    fontWeight = FontWeight.Bold,
                )
                // The header shows held points converted by pointsToXl1, with a beta marker when
                // the network is "sequence".
                Text(
                    pointsToXl1(dashboard.heldPoints) + " held" +
                        if (dashboard.network == "sequence") " · beta" else "",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The closed-payouts notice appears in both compact and full form, above the status
            // lines.
            if (!dashboard.payoutsOpen) {
                Text(
                    "Payouts may be off for now, but your points are held and their HODL multiplier keeps growing, so it's a fair trade.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The compact form keeps at most two lines, so a list with one line shows just that
            // one.
            val shown = if (compact) lines.take(2) else lines
            shown.forEach { line ->
                Text(
                    line.text,
                    style = if (line.highlight) {
                        MaterialTheme.typography.bodyMedium
                    } else {
                        MaterialTheme.typography.bodySmall
                    },
                    color = if (line.highlight) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontWeight = if (line.highlight) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = if (line.tag.isNotEmpty()) Modifier.testTag(line.tag) else Modifier,
                )
            }

            if (compact) {
                Text(
                    "Open Vault ›",
                    style = MaterialTheme.typography.labelMedium,
                    color = RewardGold,
                )
            } else {
                Text(
                    "Today: ${pointsToXl1(dashboard.todayHeldPoints)} of the " +
                        "${pointsToXl1(dashboard.dailyCapPoints)} daily cap held",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "Holding pays more: 24h ×1 · 3 days ×2 · 7 days ×5 · 30 days ×7. " +
                        "Payouts go out every hour, on the hour (UTC)" +
                        if (dashboard.network == "sequence") ", on the XL1 beta network this first week." else ".",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The button is enabled only when the dashboard allows a cash-out and no request
                // is in progress, which blocks repeat taps while busy.
                Button(
                    onClick = onCashOut,
                    enabled = dashboard.canCashOut && !busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("cash_out_button"),
                ) {
                    // The order of the when decides the label. busy beats an open cash-out, which
                    // beats a positive cashable amount, so a cash-out in flight shows "Cashing
                    // out…" even if more balance is cashable.
                    Text(
                        when {
                            busy -> "Cashing out…"
                            dashboard.hasOpenCashout -> "Cash-out on its way"
                            dashboard.cashableMillionths > 0 ->
                                "Cash out ${formatXl1(dashboard.cashableMillionths)}"
                            else -> "Nothing cashable yet"
                        },
                    )
                }
                // Opens the transaction of the last paid cash-out in the browser.
                dashboard.lastCashout?.let { last ->
                    if (last.status == "paid" && last.txHash.isNotEmpty()) {
                        // Any network other than "sequence" is sent as "mainnet" in the link's net
                        // parameter.
                        TextButton(
                            onClick = {
                                val net = if (last.network == "sequence") "sequence" else "mainnet"
                                runCatching {
                                    // runCatching swallows failures from startActivity, such as a
                                    // device with no activity able to handle the view intent, so a
                                    // tap never crashes the card.
                                    context.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://vault.example/xl1/tx/?net=$net&h=${last.txHash}"),
                                        ),
                                    )
                                }
                            },
                        ) { Text("See the priced setup of your last payout ›") }
                    }
                }
            }
        }
    }
}

/** Marquee text of recent payouts. */
fun payoutMarqueeText(items: List<PayoutFeedItem>): String =
    items.joinToString("     ·     ") {
        "🎉 ${it.wallet} collected ${formatXl1(it.amountMillionths)}" +
            if (it.network == "sequence") " (beta)" else ""
    }

/** Scrolling feed of recent payouts. */
@Composable
fun PayoutMarquee(items: List<PayoutFeedItem>, modifier: Modifier = Modifier) {
    // The surface and tag stay in place even when the item list is empty, in which case the text
    // is an empty string.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("payout_marquee"),
        color = RewardGold.copy(alpha = 0.10f),
        shape = MaterialTheme.shapes.small,
    ) {
        // With maxLines set to 1, the joined feed overflows on one line, and basicMarquee with
        // Int.MAX_VALUE iterations keeps it scrolling for as long as it is shown.
        Text(
            payoutMarqueeText(items),
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .basicMarquee(iterations = Int.MAX_VALUE),
            color = RewardGold,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
    }
}
