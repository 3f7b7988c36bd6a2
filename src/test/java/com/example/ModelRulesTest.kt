/*
 * Plain JUnit tests, run without the Robolectric runner that AppHarness uses, pin down the pure
 * rules behind the model and screen helpers. They cover streak status by day gap and savers, XL1
 * amount text, remaining-time text, display-name cleanup, parsing of the how-to guide JSON, and
 * transaction links. Each test feeds fixed inputs and compares exact outputs, so any change to
 * truncation, thresholds or fallbacks fails here.
 */
package com.example

import com.example.data.model.GameCatalog
import com.example.data.model.StreakInfo
import com.example.data.model.StreakStatus
import com.example.data.model.formatTimeLeft
import com.example.data.model.formatXl1
import com.example.data.model.pointsToXl1
import com.example.data.model.streakStatus
import com.example.data.web3.OxyonLinks
import com.example.ui.screens.parseHowTo
import com.example.ui.screens.seasonTimeLeft
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the jobs rest on: streaks, amounts and times, tags, the guide and transaction links. */
class ModelRulesTest {
    /**
     * Millisecond units for the time cases, so day is 86_400_000.
     */
    private val min = 60_000L
    private val hour = 60 * min
    private val day = 24 * hour

    @Test
    fun streakStatusByGapSaversAndBadKeys() {
        val s = StreakInfo(current = 4, best = 6, lastDay = "2024-02-28", savers = 1)
        // On the same day as lastDay, the second flag is set and the third is not.
        assertEquals(StreakStatus(4, true, false, false, 1), streakStatus(s, "2024-02-28"))
        // One day after lastDay, the second flag clears and the third is set, with the count kept.
        assertEquals(StreakStatus(4, false, true, false, 1), streakStatus(s, "2024-02-29"))
        // One missed day (across a leap day and a month end) is covered only while a saver is left.
        assertEquals(StreakStatus(4, false, true, true, 1), streakStatus(s, "2024-03-01"))
        // With no saver left, the same one-missed-day gap resets the status to all zeros.
        assertEquals(StreakStatus(0, false, false, false, 0), streakStatus(s.copy(savers = 0), "2024-03-01"))
        // A two-day gap resets the count even with two savers, and the saver count passes through
        // unchanged.
        assertEquals(StreakStatus(0, false, false, false, 2), streakStatus(s.copy(savers = 2), "2024-03-02"))
        // A lastDay not in ISO year-month-day form is read as no streak, while savers are kept.
        assertEquals(StreakStatus(0, false, false, false, 1), streakStatus(s.copy(lastDay = "28/02/2024"), "2024-02-28"))
        // A null StreakInfo yields all zeros, including savers.
        assertEquals(StreakStatus(0, false, false, false, 0), streakStatus(null, "2024-02-28"))
        // A current of 0 gives a zero status even on the same day.
        assertEquals(StreakStatus(0, false, false, false, 1), streakStatus(s.copy(current = 0), "2024-02-28"))
    }

    @Test
    fun xl1AmountsTruncate() {
        // The input is millionths, truncated rather than rounded to four decimals, so the trailing
        // 99 is dropped. Anything under 100 millionths shows 0.
        assertEquals("1.2345 XL1", formatXl1(1_234_599))
        assertEquals("0.0001 XL1", formatXl1(100))
        assertEquals("0 XL1", formatXl1(99))
        assertEquals("0 XL1", formatXl1(0))
        // Trailing zeros are trimmed: ten million millionths reads 10, not 10.0000.
        assertEquals("10 XL1", formatXl1(10_000_000))
        // pointsToXl1 treats 1000 points as 1 XL1, so 500 reads 0.5.
        assertEquals("0.5 XL1", pointsToXl1(500))
        assertEquals("0.001 XL1", pointsToXl1(1))
        assertEquals("12 XL1", pointsToXl1(12_000))
    }

    @Test
    fun timeLeftTruncatesToTwoUnits() {
        // Exactly one minute or less, negatives included, reads under a minute; one millisecond
        // more reads 1m.
        assertEquals("under a minute", formatTimeLeft(min))
        assertEquals("under a minute", formatTimeLeft(-5))
        assertEquals("1m", formatTimeLeft(min + 1))
        assertEquals("59m", formatTimeLeft(hour - 1))
        // From one hour on, the text switches to hours and minutes, even when the minutes are 0.
        assertEquals("1h 0m", formatTimeLeft(hour))
        assertEquals("23h 59m", formatTimeLeft(day - 1))
        // Only two units are shown and the rest is truncated, so the extra 59 minutes drop.
        assertEquals("2d 4h", formatTimeLeft(2 * day + 4 * hour + 59 * min))

        // seasonTimeLeft clamps to 0m instead of a phrase, and a full minute already reads 1m.
        assertEquals("0m", seasonTimeLeft(-day))
        assertEquals("0m", seasonTimeLeft(min - 1))
        assertEquals("1m", seasonTimeLeft(min))
        assertEquals("1h 0m", seasonTimeLeft(hour + 59_999))
        // 90_061_000 ms is 1 day, 1 hour, 1 minute and 1 second, shown as 1d 1h.
        assertEquals("1d 1h", seasonTimeLeft(90_061_000))
        assertEquals("2d 0h", seasonTimeLeft(2 * day + 59 * min))
    }

    @Test
    fun displayNamesAreCleanedAndCapped() {
        // Null or whitespace-only names fall back to the default name.
        assertEquals("Pulse Player", GameCatalog.sanitizeDisplayName(null))
        assertEquals("Pulse Player", GameCatalog.sanitizeDisplayName(" \t\n "))
        assertEquals("Ann Lee", GameCatalog.sanitizeDisplayName("  Ann \t\n Lee "))
        assertEquals("a".repeat(30), GameCatalog.sanitizeDisplayName("a".repeat(31)))
        // Whitespace runs collapse to one space before the 30-character cap: 14 copies of b plus
        // one space make 28 characters, and bb brings the result to exactly 30.
        assertEquals("b ".repeat(14) + "bb", GameCatalog.sanitizeDisplayName("b  ".repeat(14) + "bb"))
    }

    @Test
    fun howToRequiresItsCoreFields() {
        val guide = parseHowTo(
            """{"title":"T","intro":"I","sections":[{"id":"run","title":"Run","items":["a","b"]}]}""",
        )
        assertEquals("T", guide.title)
        assertEquals("I", guide.intro)
        // callout and footer are optional and default to empty strings.
        assertEquals("", guide.callout)
        assertEquals("", guide.footer)
        assertEquals(listOf("a", "b"), guide.sections.single().items)
        assertEquals("run" to "Run", guide.sections.single().let { it.id to it.title })
        // A missing title, missing sections, a section without items, and a section without an id
        // each throw JSONException.
        listOf(
            """{"intro":"I","sections":[]}""",
            """{"title":"T","intro":"I"}""",
            """{"title":"T","intro":"I","sections":[{"id":"x","title":"X"}]}""",
            """{"title":"T","intro":"I","sections":[{"title":"X","items":[]}]}""",
        ).forEach { assertThrows(JSONException::class.java) { parseHowTo(it) } }
    }

    @Test
    fun transactionLinksNeedAFullHash() {
        // A 64-character hex hash.
        val hash = "ab".repeat(32)
        val link = "https://corvane.example/xl1/tx/?net=mainnet&h=$hash"
        assertEquals(link, OxyonLinks.transaction(hash))
        // Surrounding whitespace, one 0x prefix and upper case are all normalised away.
        assertEquals(link, OxyonLinks.transaction("  0x${hash.uppercase()} "))
        // An unrecognised network value gives the mainnet link.
        assertEquals(link, OxyonLinks.transaction(hash, "testnet\"><script>"))
        // A recognised network other than mainnet is carried into the link.
        assertEquals(link.replace("mainnet", "sequence"), OxyonLinks.transaction(hash, "sequence"))
        // Null for an empty string, a bare prefix, 63 or 65 characters, a non-hex character, inner
        // whitespace, or a doubled prefix. Each input doubles as its own failure message.
        listOf("", "0x", hash.drop(1), hash + "a", "g" + hash.drop(1), hash.take(30) + " " + hash.drop(31), "0x0x" + hash)
            .forEach { assertNull(it, OxyonLinks.transaction(it)) }
    }
}
