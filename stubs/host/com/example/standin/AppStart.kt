// The start command's launcher (the host's part, not a test: surefire's default includes do not
// match its name). Under Robolectric it starts the stand-ins, launches MainActivity, waits for the
// first screen and prints the texts it shows, one per line. Run:
//   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.example.standin

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val standIns = object : ExternalResource() {
        override fun before() = StandIns.start(ApplicationProvider.getApplicationContext())
        override fun after() = StandIns.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }, useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

    @Test
    fun start() {
        compose.waitUntil(10_000) { texts().isNotEmpty() }
        compose.waitForIdle()
        texts().forEach(::println)
    }
}
