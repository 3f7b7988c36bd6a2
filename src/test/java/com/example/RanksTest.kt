/*
 * Drives the daily trial and the Global, Season, Friends and Skillz views of Ranks through their
 * screens. Each test sets up runs, friend codes, blocks or the clock through GameServerStandIn,
 * then opens the screen and checks the rows and messages. Lazy lists only build rows that have
 * been scrolled to. For that reason, row checks go through seek, which scrolls to a tag and
 * reports failure as false so it can sit inside waitUntil. The names set before each test tell the
 * signed-in player's rows apart from the rival's.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.standin.GameServerStandIn
import com.google.firebase.auth.standInUidForAccount
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Daily trials and the four Ranks views, driven from their screens. */
class RanksTest : AppHarness() {
    /**
     * The uid is derived from the account, so the same rival uid is used by every test in this
     * class.
     */
    private val rival = standInUidForAccount("rival@standin.example")
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to move the server clock by whole weeks.
     */
    private val day = 86_400_000L

    @Before fun names() {
        // The rival is named "Rival" and every other uid, the signed-in player included, "Pulse
        // Player", so "(you)" is the only thing marking the player's own row.
        GameServerStandIn.newPlayerName = { if (it == rival) "Rival" else "Pulse Player" }
    }

    /** The node tagged [tag] holds a text containing [text]. */
    private fun shows(tag: String, text: String) = compose.onAllNodes(
        hasTestTag(tag) and hasAnyDescendant(hasText(text, substring = true)), useUnmergedTree = true,
    ).fetchSemanticsNodes().isNotEmpty()

    /** Clicks through semantics: a snackbar may lie over rows near the bottom. */
    private fun press(tag: String) = tag(tag).performSemanticsAction(SemanticsActions.OnClick)

    /** Scrolls [list] to the row tagged [tag]; false when the list holds no such row. */
    private fun seek(list: String, tag: String) = seek(hasTestTag(list), tag)
    /**
     * performScrollToNode throws when no matching row exists; runCatching turns that into false so
     * the call can be polled or negated.
     */
    private fun seek(list: SemanticsMatcher, tag: String) =
        runCatching { compose.onNode(list).performScrollToNode(hasTestTag(tag)) }.isSuccess
    /**
     * The Skillz list is matched as the scrollable node under skillz_ranks rather than by a tag of
     * its own.
     */
    private val skillzList = hasScrollToIndexAction() and hasAnyAncestor(hasTestTag("skillz_ranks"))

    /**
     * Opens the Ranks tab and then the given sub-tab. waitForIdle lets the sub-tab settle before
     * the caller checks anything.
     */
    private fun ranks(subTab: String) {
        openTab("nav_ranks")
        tag(subTab).performClick()
        compose.waitForIdle()
    }

    /**
     * The trial needs three runs; the claim stays disabled until the screen shows 3 / 3 and is
     * disabled again once claimed.
     */
    @Test
    fun dailyTrialClaimsOnceCompleted() {
        signIn()
        openTab("nav_daily")
        waitForTag("progress_daily_rounds_3")
        tag("progress_daily_rounds_3").assertTextEquals("0 / 3")
        tag("claim_daily_rounds_3").assertIsNotEnabled()
        repeat(3) { GameServerStandIn.playRun(uid) }
        // Runs are played on the server after the screen loaded, so the progress is polled until
        // it reaches 3 / 3.
        compose.waitUntil(10_000) { shows("challenge_daily_rounds_3", "3 / 3") }
        // The claim button may lie below the visible part of the list, so it is scrolled into view
        // before the click.
        tag("claim_daily_rounds_3").performScrollTo().assertIsEnabled().performClick()
        waitForText("Claimed +50 Pulse Points!")
        compose.onNodeWithTag("claim_daily_rounds_3").assertTextEquals("Claimed ✓").assertIsNotEnabled()
    }

    @Test
    fun globalRanksReportAndBlock() {
        signIn()
        GameServerStandIn.playRun(rival)
        GameServerStandIn.playRun(uid)
        ranks("ranks_tab_global")
        // Both runs load asynchronously, so the test waits for the rival's row before checking
        // either row.
        compose.waitUntil(10_000) { seek("leaderboard_list", "leaderboard_row_$rival") }
        assertTrue(seek("leaderboard_list", "leaderboard_row_$uid") && shows("leaderboard_row_$uid", "Pulse Player (you)"))
        assertTrue(seek("leaderboard_list", "leaderboard_row_$rival"))
        // The player's own row has no report button, and the rival's row never carries "(you)".
        assertTrue(!exists("report_$uid") && !shows("leaderboard_row_$rival", "(you)"))

        // The confirm button stays disabled until a reason is picked. The same steps run twice to
        // reach the once-a-day refusal.
        fun report() {
            press("report_$rival")
            tag("confirm_report").assertIsNotEnabled()
            tag("report_reason_impersonation").performClick()
            tag("confirm_report").performClick()
        }
        report()
        waitForText("Thanks. We'll review this tag.")
        report()
        waitForText("You already reported this tag today.")

        // Blocking removes the rival's row from the board but leaves the player's own row.
        press("block_$rival")
        compose.waitUntil(10_000) { !seek("leaderboard_list", "leaderboard_row_$rival") }
        assertTrue(seek("leaderboard_list", "leaderboard_row_$uid"))
    }

    @Test
    fun seasonBoardCountdownAndAward() {
        signIn()
        GameServerStandIn.playRun(uid)
        ranks("ranks_tab_season")
        waitForTag("season_row_1")
        assertTrue(shows("season_row_1", "Pulse Player (you)"))
        // The summary reads "You: #1 · best … · 1 runs" after one run; the best score between the
        // separators is not checked.
        tag("season_me").assertTextContains("You: #1 · best ", substring = true)
        tag("season_me").assertTextContains(" · 1 runs", substring = true)
        tag("season_countdown").assertTextContains("Ends in ", substring = true)

        val now = System.currentTimeMillis()
        // Moving the server clock a week ahead ends the season. Switching to Global and back
        // reloads Season so the rollover is fetched.
        GameServerStandIn.clock = { now + 7 * day }
        tag("ranks_tab_global").performClick()
        tag("ranks_tab_season").performClick()
        waitForText("You finished last week's season #1. Season Top 10 badge unlocked!")
        // The new week's board starts empty, so row 1 disappears and the summary asks the player
        // to play.
        compose.waitUntil(10_000) { !exists("season_row_1") }
        tag("season_me").assertTextContains("You haven't played this week yet", substring = true)
    }

    @Test
    fun friendsAddRemoveUnblockAndFriendsOnly() {
        signIn()
        // The pest only needs a profile to exist. It is blocked through the server before the
        // screen opens, so it appears in the block list.
        val pest = standInUidForAccount("pest@standin.example")
        GameServerStandIn.call(pest, "v1/profile")
        GameServerStandIn.call(uid, "v1/blocks", JSONObject().put("userId", pest).put("block", true))
        val rivalCode = GameServerStandIn.call(rival, "v1/friends/code").getString("friendCode")
        val myCode = GameServerStandIn.call(uid, "v1/friends/code").getString("friendCode")
        ranks("ranks_tab_friends")
        waitForTag("friend_code")
        tag("friend_code").assertTextEquals(myCode)

        // "abc" has 3 characters, so it fails the 8-character rule before any add is sent; the
        // field is cleared before the real code is typed.
        tag("friend_code_input").performTextInput("abc")
        tag("add_friend_button").performClick()
        waitForText("Friend codes are 8 letters and numbers.")
        tag("friend_code_input").performTextClearance()
        tag("friend_code_input").performTextInput(rivalCode)
        tag("add_friend_button").performClick()
        waitForText("Friend added.")
        compose.waitUntil(10_000) { seek("friends_list", "remove_friend_$rival") }

        press("remove_friend_$rival")
        tag("confirm_remove_friend").performClick()
        compose.waitUntil(10_000) { !seek("friends_list", "remove_friend_$rival") }

        assertTrue(seek("friends_list", "unblock_$pest"))
        press("unblock_$pest")
        compose.waitUntil(10_000) { !seek("friends_list", "unblock_$pest") }

        assertTrue(seek("friends_list", "friends_only_switch"))
        tag("friends_only_switch").assertIsOff()
        press("friends_only_switch")
        // The switch flips after a round trip, so assertIsOn is retried until it passes.
        compose.waitUntil(10_000) { runCatching { tag("friends_only_switch").assertIsOn() }.isSuccess }
    }

    @Test
    fun skillzBoardPerLevelAndPeriod() {
        signIn()
        val now = System.currentTimeMillis()
        // The rival's run is dated a week earlier and the player's run now, so both count for all
        // time but only the player's counts for this week.
        GameServerStandIn.clock = { now - 7 * day }
        GameServerStandIn.playRun(rival, 1)
        GameServerStandIn.clock = { now }
        GameServerStandIn.playRun(uid, 1)
        ranks("ranks_tab_skillz")
        compose.waitUntil(10_000) { seek(skillzList, "rank_row_$rival") }
        assertTrue(seek(skillzList, "rank_row_$uid") && shows("rank_row_$uid", "(you)"))

        // The week period drops the rival's week-old run while the player's row stays.
        tag("skillz_period_week").performClick()
        compose.waitUntil(10_000) { !seek(skillzList, "rank_row_$rival") }
        assertTrue(seek(skillzList, "rank_row_$uid"))

        // Both runs were played with argument 1; on chip 2 neither row shows, and the summary
        // reports no play at this level this week.
        tag("skillz_chip_2").performClick()
        compose.waitUntil(10_000) { !seek(skillzList, "rank_row_$uid") }
        waitForText("Level 2 · 25s")
        tag("skillz_me").assertTextEquals("You haven't played this level this week yet.")
    }
}
