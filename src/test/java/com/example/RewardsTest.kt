/*
 * Drives the Rewards tab end to end: the player profile, the wallet link and claim, cash-out
 * through the payout run, and the badge vault. The server-side state each test needs, such as runs
 * played, a claimed wallet, a redeemed badge or a payout request, is created through
 * GameServerStandIn. The tests then follow the screen by scrolling the one lazy list with show and
 * letting snackbars time out with message. The cash-out test also controls the server clock and
 * the app's clock, so the rewards poll and the payout run happen without real waiting.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.standin.GameServerStandIn
import com.example.standin.StandIns
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Rewards tab: profile, wallet, XL1 dashboard and vault. */
class RewardsTest : AppHarness() {
    /**
     * A 40-character hex receive address; short is how the screen abbreviates it, with its first
     * six and last four characters.
     */
    private val address = "a1b2c3d4e5f60718293a4b5c6d7e8f9012345678"
    private val short = "a1b2c3...5678"

    /** Scrolls the Rewards list to the node (lazy items exist only once scrolled to). */
    private fun show(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolls the single scrollable node on screen; onNode fails if none or more than one
        // match.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)
        return compose.onNode(matcher, useUnmergedTree = true)
    }
    private fun show(tag: String) = show(hasTestTag(tag))
    /**
     * Matches a node whose test tag starts with the prefix, for rows whose tags end in an id the
     * test does not know.
     */
    private fun tagPrefix(prefix: String) = SemanticsMatcher("tag $prefix…") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }

    /** Waits for a snackbar message and lets it time out: on this small screen it covers the lower buttons. */
    private fun message(text: String) {
        waitForText(text)
        // Moving the Compose clock 5 s forward lets the snackbar's display time run out.
        compose.mainClock.advanceTimeBy(5_000)
    }

    /**
     * Polls until a node has both the tag and the text, searched in the unmerged tree.
     */
    private fun waitForTagText(tag: String, text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasTestTag(tag) and hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Opens the rename dialog and replaces the field's text; the caller decides whether to
     * confirm.
     */
    private fun rename(name: String) {
        tag("edit_name_button").performClick()
        tag("rename_input").performTextClearance()
        tag("rename_input").performTextInput(name)
    }

    /** Links and claims the wallet as the wallet app would (set-up for the dashboard and vault). */
    private fun claimWallet() {
        // Links the address through the server, then opens the handoff URL from the verify start
        // in the wallet app, which completes the claim.
        GameServerStandIn.call(uid, "v1/wallet", JSONObject().put("address", address).put("provider", "oxyon"))
        StandIns.openInWalletApp(GameServerStandIn.call(uid, "v1/wallet/verify/start").getString("handoffUrl"))
    }

    @Test
    fun profileShowsBalanceRenamesAndDeletes() {
        signIn()
        val points = GameServerStandIn.playRun(uid).getLong("gemsEarned")
        openTab("nav_wallet")
        waitForTagText("vault_balance_text", "$points Points")
        // XL1 is points / 1000 with three decimals, so 1234 points would read "1.234 XL1".
        waitForText(String.format(Locale.US, "%d.%03d XL1", points / 1000, points % 1000))

        // "ab" keeps the confirm button disabled. Typing "c support" after it gives "abc support",
        // which is refused as a staff-like name.
        rename("ab")
        tag("confirm_rename_button").assertIsNotEnabled()
        tag("rename_input").performTextInput("c support")
        tag("confirm_rename_button").performClick()
        message("That tag looks like an official or staff name.")
        rename("Blitz Ace")
        tag("confirm_rename_button").performClick()
        message("Player tag updated!")
        waitForText("Blitz Ace")

        // Signing out takes the snackbar host away with the main screen, so the message is read
        // from the events the screen would show.
        val shown = CoroutineScope(Dispatchers.Main.immediate).async { viewModel.events.first() }
        tag("delete_account_button").performClick()
        tag("confirm_delete_account_button").performClick()
        waitForTag("google_sign_in_button")
        compose.waitUntil { shown.isCompleted }
        assertEquals("Your account and its data were deleted.", shown.getCompleted())
    }

    @Test
    fun walletLinksClaimsShowsBalanceAndDisconnects() {
        signIn()
        openTab("nav_wallet")
        // "0x1234" is too short and is refused. The padded upper-case form of the full address is
        // then accepted and shown in its short form.
        show("wallet_address_input").performTextInput("0x1234")
        show("link_wallet_button").performClick()
        message("Enter a valid XL1 receive address.")
        tag("wallet_address_input").performTextClearance()
        tag("wallet_address_input").performTextInput(" 0X${address.uppercase()} ")
        show("provider_oxyon").performScrollTo().performClick()
        show("link_wallet_button").performClick()
        message("Wallet $short linked on XYO Layer One (XL1)")
        waitForTagText("wallet_address", "$short · Corvane Wallet")

        // Picking the other network is refused with a message.
        show("network_base").performScrollTo().performClick()
        message("Rewards use XYO Layer One.")

        show(hasText("Claim with Nordvale Keychain")).performClick()
        // The claim click starts an activity, which Robolectric records. The wallet link carries
        // the handoff URL in its url query parameter, and opening that URL must answer 200.
        compose.waitUntil { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(compose.activity).nextStartedActivity
        val link = intent.data!!.getQueryParameter("url")!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("oxyon://browse", intent.data!!.buildUpon().clearQuery().toString())
        assertEquals(200, StandIns.openInWalletApp(link))
        waitForText("Wallet claimed ✓")
        show("wallet_balance")
        // A newly claimed wallet reads a zero balance.
        waitForTagText("wallet_balance", "0 XL1")

        show("disconnect_wallet_button").performClick()
        message("Wallet disconnected")
        waitForTag("wallet_address_input")
    }

    @Test
    fun cashOutIsQueuedPaidAndAnnounced() {
        val hour = 3_600_000L
        // now is a var read by the server clock, so later assignments move the server's time.
        var now = System.currentTimeMillis()
        GameServerStandIn.clock = { now }
        signIn()
        claimWallet()
        // Ten runs' held points are summed; they all become cashable once the clock moves.
        val held = (1..10).sumOf { GameServerStandIn.playRun(uid).getLong("heldPoints") }
        now += 15 * 24 * hour // the account is 14 days old, its points held over 7 days (×5)
        // held × 5 is read as thousandths of XL1, so 300 held points become 1500 and read "1.5
        // XL1".
        val amount = BigDecimal.valueOf(held * 5, 3).stripTrailingZeros().toPlainString() + " XL1"
        // Rounds up to the next whole hour, e.g. 10:20 becomes 11:00, and the message expects that
        // hour in UTC.
        val payoutAt = (now / hour + 1) * hour
        openTab("nav_wallet")
        show("cash_out_button")
        // The app's clock runs until the rewards poll (every 5 minutes) has reloaded the dashboard.
        compose.waitUntil(20_000) {
            // Each poll advances the app clock by one minute; the 20 s real-time limit covers
            // several dashboard polls.
            advance(60_000)
            compose.onAllNodes(hasTestTag("reward_cashable") and hasText("Cashable now: $amount (up to ×5 for holding)"), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        tag("cash_out_button").performClick()
        message(String.format(Locale.US, "Cash-out of %s queued for the %02d:00 UTC payout run.", amount, payoutAt / hour % 24))
        waitForTag("reward_payout_eta")

        // The server clock moves a minute past the payout run, and the app clock jumps five
        // minutes so the next poll sees the payout.
        now = payoutAt + 60_000
        advance(300_000)
        message("Paid! $amount is in your wallet.")
        show("refresh_wallet_balance").performClick()
        waitForTagText("wallet_balance", amount)

        openTab("nav_play")
        waitForText("collected $amount")
        // The Play tab's compact rewards card also reports the last payout as paid.
        compose.onNode(hasTestTag("rewards_compact") and hasText("Last payout: $amount paid ✓")).assertExists()
    }

    @Test
    fun vaultRedeemsEquipsAndListsClaimsAndPayouts() {
        signIn()
        claimWallet()
        var points = 0L
        // Runs are played until at least 150 + 500 + 75 = 725 points are earned; a run may
        // overshoot.
        while (points < 150 + 500 + 75) points += GameServerStandIn.playRun(uid).getLong("gemsEarned")
        GameServerStandIn.call(uid, "v1/badges/redeem", JSONObject().put("badgeId", "nova"))
        // The payout request's id is kept to find its status row later.
        val payout = GameServerStandIn.call(uid, "v1/payouts", JSONObject().put("tierId", "xl1_050").put("requestId", "r1"))
        openTab("nav_wallet")
        // Redeeming bolt also equips it; equipping nova, redeemed earlier through the server, then
        // moves the equipped mark.
        show("redeem_bolt").performClick()
        message("Unlocked & equipped Vector Insignia!")
        show("equipped_bolt")
        show("equip_nova").performClick()
        message("Equipped badge!")
        show("equipped_nova")

        // Both redeemed badges appear as claim rows, and the payout made through the server shows
        // as queued.
        show(tagPrefix("claim_item_") and hasAnyDescendant(hasText("Vector Insignia"))).assertExists()
        show(tagPrefix("claim_item_") and hasAnyDescendant(hasText("Origin Insignia"))).assertExists()
        show("payout_status_" + payout.getString("id")).assertTextEquals("queued")
    }
}
