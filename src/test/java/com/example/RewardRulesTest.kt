/*
 * Checks the pure rules behind the rewards screens. It covers the text and order of the lines
 * rewardLines builds from a RewardsDashboard, the canCashOut and hasOpenCashout gates, and XL1
 * address checking and normalizing. It also covers reading balances from the node that StandIns
 * starts before each test. Every dashboard is a copy of one base value with a few fields changed,
 * and a fixed clock keeps every time and countdown string predictable.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import com.example.data.model.CashoutPart
import com.example.data.model.CashoutStatus
import com.example.data.model.RewardsDashboard
import com.example.data.web3.RewardNetwork
import com.example.data.web3.Web3WalletClient
import com.example.standin.StandInServer
import com.example.standin.StandIns
import com.example.standin.Xl1NodeStandIn
import com.example.ui.components.rewardLines
import java.math.BigInteger
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the rewards jobs rest on: the dashboard's lines and cash-out gate, XL1 addresses and balances. */
@RunWith(RobolectricTestRunner::class)
class RewardRulesTest {
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L
    /**
     * A fixed 10:00 UTC clock, so a cash-out due at now + 2 h reads "12:00 UTC · in 2h 0m".
     */
    private val now = Instant.parse("2024-03-01T10:00:00Z").toEpochMilli()
    /**
     * The starting dashboard: payouts open, eligible, wallet claimed, nothing held or cashable,
     * and a minimum cash-out of 500 points.
     */
    private val base = RewardsDashboard(
        payoutsOpen = true, network = "xl1", heldPoints = 0, cashablePoints = 0, cashableMillionths = 0,
        cashableParts = emptyList(), nextCashableAtMs = null, nextMultiplierAtMs = null, nextMultiplier = null,
        nextMultiplierPoints = 0, todayHeldPoints = 0, dailyCapPoints = 20_000, minCashoutPoints = 500,
        eligible = true, walletClaimed = true, accountAgeOk = true, unlocksAtMs = 0, runsNeeded = 0,
        discordVerified = false, fastTrack = false, firstPayoutReviewed = false, nextPayoutRunMs = 0,
        lastCashout = null, clockOffsetMs = 0,
    )
    /**
     * 600 cashable points worth 1_500_000 millionths, shown as 1.5 XL1; this is over the 500-point
     * minimum.
     */
    private val cashable = base.copy(cashablePoints = 600, cashableMillionths = 1_500_000)
    /**
     * Forty hex characters, the length of a valid address without its prefix.
     */
    private val hex = "ab".repeat(20)

    /**
     * A cash-out "c1" of 1_500_000 millionths (1.5 XL1) due at 12:00 UTC; review adds the
     * moderator note to a queued line.
     */
    private fun last(status: String, txHash: String = "", review: Boolean = false) =
        CashoutStatus("c1", status, 1_500_000, now + 2 * hour, review, "xl1", txHash)

    private fun lines(d: RewardsDashboard) = rewardLines(d, now).map { it.text }
    private fun tags(d: RewardsDashboard) = rewardLines(d, now).map { it.tag }

    @Test
    fun cashOutStatusLines() {
        // An unclaimed, ineligible account that still needs 3 runs.
        val unclaimed = base.copy(walletClaimed = false, eligible = false, accountAgeOk = false, runsNeeded = 3)
        // An open cash-out leads, before the wallet line; an unclaimed wallet hides the unlock lines.
        assertEquals(
            listOf(
                "Paying 1.5 XL1 at 12:00 UTC · in 2h 0m (a moderator checks it first)",
                "Claim your wallet in the Vault to cash out XL1.",
            ),
            lines(unclaimed.copy(lastCashout = last("queued", review = true))),
        )
        // A queued cash-out without review has no moderator note. Here it is the only line,
        // replacing the empty-state line.
        assertEquals("Paying 1.5 XL1 at 12:00 UTC · in 2h 0m", lines(base.copy(lastCashout = last("queued"))).single())
        assertEquals(
            "1.5 XL1 is waiting for a moderator. We'll pay right after.",
            lines(cashable.copy(lastCashout = last("in_review"))).first(),
        )
        assertEquals("Sending 1.5 XL1 to your wallet now…", lines(cashable.copy(lastCashout = last("sending"))).first())
        // Settled cash-outs come last; a paid one only with its transaction.
        assertEquals(
            listOf("reward_cashable", "reward_last_paid"),
            tags(cashable.copy(lastCashout = last("paid", txHash = "0xabc"))),
        )
        // A paid cash-out without a transaction hash adds no line, so the empty base falls back to
        // reward_empty.
        assertEquals(listOf("reward_empty"), tags(base.copy(lastCashout = last("paid"))))
        assertEquals(
            listOf("reward_cashable", "reward_declined"),
            tags(cashable.copy(lastCashout = last("declined"))),
        )
    }

    @Test
    fun eligibilityLines() {
        // 50 h ahead is shown as "2d 2h", and the 3 missing runs are appended after a separator.
        val notYet = base.copy(eligible = false, accountAgeOk = false, unlocksAtMs = now + 50 * hour, runsNeeded = 3)
        assertEquals(
            listOf(
                "Cash-out unlocks in 2d 2h · 3 more runs",
                "Verified with the GeoHackers bot on Discord? Cash out today.",
            ),
            lines(notYet),
        )
        // With the account age met, only the runs part is left, and one run takes the singular
        // form.
        assertEquals("Cash-out 1 more run", lines(notYet.copy(accountAgeOk = true, runsNeeded = 1)).first())
        // Fast track already used for a first reviewed payout shows only the fast-track line.
        assertEquals(
            listOf("reward_fast_track"),
            tags(base.copy(fastTrack = true, firstPayoutReviewed = true)),
        )
        // Fast track without firstPayoutReviewed adds nothing; only the empty-state line remains.
        assertEquals(listOf("Play verified runs to start holding XL1 rewards."), lines(base.copy(fastTrack = true)))
    }

    @Test
    fun cashableAndMultiplierLines() {
        // The amount comes from cashableMillionths (1_500_000 → 1.5), not from the parts. "Up to
        // ×5" is the highest of the parts' second values. 250 multiplier points show as 0.25 XL1,
        // and 25 h shows as "1d 1h".
        val holding = cashable.copy(
            cashableParts = listOf(CashoutPart(100, 1, 100_000), CashoutPart(500, 5, 2_500_000), CashoutPart(50, 2, 100_000)),
            nextCashableAtMs = now + 3 * hour,
            nextMultiplier = 2, nextMultiplierAtMs = now + 25 * hour, nextMultiplierPoints = 250,
        )
        val shown = rewardLines(holding, now)
        assertEquals(
            listOf(
                "Cashable now: 1.5 XL1 (up to ×5 for holding)",
                "More becomes cashable in 3h 0m",
                "×2 on 0.25 XL1 in 1d 1h if you keep holding",
            ),
            shown.map { it.text },
        )
        assertTrue(shown.first().highlight)
        // Not cashable (payouts off) is not highlighted; ×1 holdings and a ×1 step add nothing.
        val plain = rewardLines(holding.copy(payoutsOpen = false, cashableParts = listOf(CashoutPart(600, 1, 600_000)), nextMultiplier = 1), now)
        // With only ×1 parts the "up to" suffix goes away, and a next multiplier of 1 drops the
        // multiplier line.
        assertEquals(listOf("Cashable now: 1.5 XL1", "More becomes cashable in 3h 0m"), plain.map { it.text })
        assertFalse(plain.first().highlight)
    }

    @Test
    fun cashOutNeedsOpenPayoutsEligibilityNoOpenRequestAndTheMinimum() {
        // Exactly the 500-point minimum is enough; 499 is not.
        val ready = base.copy(cashablePoints = 500)
        assertTrue(ready.canCashOut)
        assertFalse(ready.copy(cashablePoints = 499).canCashOut)
        assertFalse(ready.copy(payoutsOpen = false).canCashOut)
        assertFalse(ready.copy(eligible = false).canCashOut)
        // Queued, in-review and sending count as open and block a new cash-out. Paid and declined
        // are settled and do not.
        for (status in listOf("queued", "in_review", "sending")) {
            val open = ready.copy(lastCashout = last(status))
            assertTrue(status, open.hasOpenCashout && !open.canCashOut)
        }
        for (status in listOf("paid", "declined")) {
            val settled = ready.copy(lastCashout = last(status))
            assertTrue(status, !settled.hasOpenCashout && settled.canCashOut)
        }
    }

    @Test
    fun xl1AddressChecks() {
        val client = Web3WalletClient()
        // Accepted forms are bare hex, a 0x or 0X prefix with either case, and whitespace around
        // the address.
        for (ok in listOf(hex, "0x$hex", "0X${hex.uppercase()}", "  0x$hex \n")) assertTrue(ok, client.isValidXl1Address(ok))
        // Rejected forms are empty input, 39 or 41 characters, a non-hex letter, a doubled prefix
        // and a space inside the address.
        for (bad in listOf("", hex.dropLast(1), hex + "a", "0x" + hex.dropLast(1) + "g", "0x0x$hex", "0x${hex.take(20)} ${hex.drop(20)}")) {
            assertFalse(bad, client.isValidXl1Address(bad))
        }
        // Normalizing trims the input, drops the prefix and lower-cases, which gives back the bare
        // lower-case hex.
        assertEquals(hex, client.normalizeXl1Address(" 0X${hex.uppercase()} "))
    }

    /**
     * StandIns runs without a signed-in account and is stopped after each test, so node balances
     * and recorded bodies start fresh.
     */
    @Before fun startNode() = StandIns.start(ApplicationProvider.getApplicationContext(), account = null)

    @After fun stopNode() = StandIns.stop()

    /**
     * Wraps the suspending fetch in runBlocking and returns its Result, so tests can read either
     * the value or the failure.
     */
    private fun balance(address: String, network: RewardNetwork = RewardNetwork.XL1, client: Web3WalletClient = Web3WalletClient()) =
        runBlocking { client.fetchOnChainBalance(address, network) }

    @Test
    fun onChainBalanceIsReadFromTheXl1Node() {
        // 1.5 × 10^18 base units show as "1.5 XL1", and one unit shows with 18 decimals. The
        // upper-case 0X query finds the balance credited under the bare lower-case address.
        Xl1NodeStandIn.credit(hex, BigInteger("1500000000000000000"))
        Xl1NodeStandIn.credit("cd".repeat(20), BigInteger.ONE)
        assertEquals("1.5 XL1", balance(" 0X${hex.uppercase()}").getOrThrow().nativeBalanceFormatted)
        assertEquals("0.000000000000000001 XL1", balance("cd".repeat(20)).getOrThrow().nativeBalanceFormatted)
        // An address never credited reads "0 XL1" rather than failing.
        assertEquals("0 XL1", balance("ef".repeat(20)).getOrThrow().nativeBalanceFormatted)
    }

    @Test
    fun onChainBalanceFailures() {
        // The first take clears earlier bodies; the empty second take shows that neither rejected
        // call sent anything to /rpc.
        StandInServer.takeBodies("/rpc")
        assertEquals("Invalid XL1 wallet address", balance("0x1234").exceptionOrNull()?.message)
        assertEquals("Balance queries require XYO Layer One", balance(hex, RewardNetwork.BASE).exceptionOrNull()?.message)
        assertEquals(emptyList<String>(), StandInServer.takeBodies("/rpc"))
        // The node answers a method it doesn't serve with a JSON-RPC error object.
        val otherMethod = OkHttpClient.Builder().addInterceptor { chain ->
            val body = Buffer().also { chain.request().body!!.writeTo(it) }.readUtf8()
            // The interceptor renames the balance method in the request body before it is sent, so
            // the client must report the node's error message.
            val renamed = body.replace("accountBalanceViewer_qualifiedAccountBalances", "xyo_other")
            chain.proceed(chain.request().newBuilder().post(renamed.toRequestBody(chain.request().body!!.contentType())).build())
        }.build()
        assertEquals("Method not found", balance(hex, client = Web3WalletClient(otherMethod)).exceptionOrNull()?.message)
    }
}
