/*
 * Robolectric UI tests drive MainActivity through AppHarness. They sign in, play rounds by tapping
 * the arena as the looper clock advances, and check the round summary, the Skillz ladder, the
 * how-to guide, the navigation layout and a payout request. Server-side setup such as wallet
 * registration, verification and played runs goes through GameServerStandIn calls. Assertions read
 * both the semantics tree and the ViewModel's state flows. The shared loop records each run's
 * looper-clock length in runMs for the timing check.
 */
package com.example

import android.os.SystemClock
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.data.model.GameCatalog
import com.example.data.model.UiState
import com.example.data.web3.RewardNetwork
import com.example.standin.GameServerStandIn
import com.example.standin.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class PlayTest : AppHarness() {
    /**
     * Joins the node's text parts; a node without text reads as an empty string.
     */
    private fun text(tag: String) =
        tag(tag).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)?.joinToString("") ?: ""

    /**
     * The cast is unchecked, so this throws until the profile has loaded; every test signs in
     * first.
     */
    private fun profile() = (viewModel.profileState.value as UiState.Success).data

    private var runMs = 0L // how long the last run lasted on the looper clock

    /** Taps every pulse and star gem shown, on the run clock, until the run ends; returns the last shown score. */
    private fun tapTargetsUntilTheEnd(): Int {
        waitForTag("arena_grid")
        var score = 0
        // Holds the start time here and becomes the run's duration on exit.
        runMs = SystemClock.elapsedRealtime()
        val targets = hasContentDescription("PULSE") or hasContentDescription("STAR_GEM")
        // The arena grid leaving the tree marks the end of the run.
        while (exists("arena_grid")) {
            // Targets are re-queried after each click, and the inner loop ends only once no target
            // is shown.
            while (compose.onAllNodes(targets, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) {
                compose.onAllNodes(targets, useUnmergedTree = true).onFirst().performClick()
            }
            // Read before each clock step, so the returned score is the last one shown while the
            // grid existed.
            score = text("arena_score").toInt()
            // Each 250 ms step moves the run clock and lets new targets appear.
            advance(250)
        }
        runMs = SystemClock.elapsedRealtime() - runMs
        return score
    }

    /** Lets the result snackbar go (it covers the button), then taps Done. */
    private fun leaveSummary() {
        // Moves the Compose clock, not the looper clock, past the snackbar's display time.
        compose.mainClock.advanceTimeBy(5_000)
        tag("dismiss_result").performScrollTo().performClick()
    }

    // A blitz round from the Play tab, its synced result, and a refused start.
    @Test
    fun playsABlitzRoundAndShowsARefusedStart() {
        signIn()
        tag("play_button").performScrollTo().performClick()
        val shown = tapTargetsUntilTheEnd()
        // This message appears only once the result has been validated and saved.
        waitForText("Pulse Points validated and saved!")
        assertTrue(shown > 0)
        tag("summary_score").assertTextEquals(shown.toString())
        compose.waitUntil(5_000) { profile().bestScore == shown.toLong() }

        leaveSummary()
        // Set only after the first round, so just the second start is refused and the Play button
        // remains.
        GameServerStandIn.refuseStarts = "runs_paused"
        tag("play_button").performScrollTo().performClick()
        waitForText("Runs paused")
        assertTrue(exists("play_button"))
    }

    // Skillz level 1 (20 s, pass 160) from the ladder card unlocks level 2.
    @Test
    fun passesSkillzLevelOneAndUnlocksLevelTwo() {
        signIn()
        // Level 2 starts locked until level 1 is passed.
        tag("skillz_level_2").assertIsNotEnabled()
        tag("skillz_level_1").performScrollTo().performClick()
        waitForTag("arena_time")
        tag("arena_time").assertTextEquals("20s")
        tapTargetsUntilTheEnd()
        // Measured on the looper clock; the 300 ms tolerance covers the 250 ms steps of the
        // tapping loop.
        assertEquals(20_000.0, runMs.toDouble(), 300.0)
        waitForText("Level 1 passed!")
        tag("summary_unlocked").assertTextEquals("Level 2 unlocked!")
        leaveSummary()
        // assertIsEnabled throws until the unlock arrives, so it is wrapped to be polled.
        compose.waitUntil(10_000) { runCatching { tag("skillz_level_2").assertIsEnabled() }.isSuccess }
    }

    // The guide from assets/how_to.json; its back button returns to Play.
    @Test
    fun howToShowsTheGuideAndGoesBack() {
        signIn()
        openTab("nav_how_to")
        // Expected text comes from the same asset the app shows, so edits to the guide keep the
        // test valid.
        val guide = JSONObject(compose.activity.assets.open("how_to.json").bufferedReader().use { it.readText() })
        waitForText(guide.getString("intro"))
        val sections = guide.getJSONArray("sections")
        val last = sections.getJSONObject(sections.length() - 1)
        // Scrolls to the last section by its id-based tag before checking its title.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("howto_section_" + last.getString("id")))
        waitForText(last.getString("title"))
        tag("how_to_back").performClick()
        waitForTag("play_button")
    }

    private fun assertNavigation(rail: Boolean) {
        // Unclipped root bounds let the two items be compared by position.
        val play = tag("nav_play").getUnclippedBoundsInRoot()
        val daily = tag("nav_daily").getUnclippedBoundsInRoot()
        // A bar lays its items out in a row, a rail in a column.
        assertTrue(if (rail) daily.top > play.top && daily.left == play.left else daily.left > play.left && daily.top == play.top)
    }

    // The bottom bar under 640dp; system back returns to Play.
    @Test
    fun bottomBarOnPhonesAndBackReturnsToPlay() {
        signIn()
        assertNavigation(rail = false)
        openTab("nav_ranks")
        waitForTag("ranks_tab_global")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitForTag("play_button")
    }

    // The rail from 640dp.
    @Test
    @Config(qualifiers = "w640dp-h600dp")
    fun railFrom640dp() {
        signIn()
        assertNavigation(rail = true)
    }

    // A tier payout request through the server, shown in the Vault.
    @Test
    fun requestsATierPayout() {
        signIn()
        // Registers and verifies a wallet on the server side, then plays runs until the balance
        // reaches at least 500 points.
        GameServerStandIn.call(uid, "v1/wallet", JSONObject().put("address", "0x" + "ab12".repeat(10)).put("provider", "oxyon"))
        StandIns.openInWalletApp(GameServerStandIn.call(uid, "v1/wallet/verify/start").getString("handoffUrl"))
        while (GameServerStandIn.call(uid, "v1/profile").getLong("gemBalance") < 500) GameServerStandIn.playRun(uid)
        compose.waitUntil(5_000) { profile().walletOwnershipVerified && profile().gemBalance >= 500 }
        val before = profile().gemBalance

        // The assertions below show tier 0 costs 500 points and pays 500_000 millionths, which is
        // 0.50 XL1.
        viewModel.requestCryptoPayout(GameCatalog.payoutTiers[0], RewardNetwork.XL1)
        waitForText("0.50 XL1 payout queued on XYO Layer One (XL1). Awaiting settlement.")
        compose.waitUntil(5_000) { (viewModel.payoutsState.value as? UiState.Success)?.data?.isNotEmpty() == true }
        val request = (viewModel.payoutsState.value as UiState.Success).data.single()
        assertEquals(listOf(500L, 500_000L), listOf(request.gemCost, request.amountMillionths))
        // The drop is checked against the balance read before the request.
        compose.waitUntil(5_000) { profile().gemBalance == before - 500 }
        openTab("nav_wallet")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("payout_status_${request.id}"))
        // The raw status queued has no underscore, so PayoutItem shows it unchanged.
        tag("payout_status_${request.id}").assertTextEquals("queued")
    }
}
