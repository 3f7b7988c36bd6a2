package com.example

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.standin.AccountProviderStandIn
import com.example.standin.StandIns
import com.example.data.model.UiState
import com.example.ui.viewmodel.PulseBlitzViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.auth.standInUidForAccount
import java.time.Duration
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity under Robolectric with the stand-ins running, signed out at the start. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    private val standIns = object : ExternalResource() {
        override fun before() {
            Firebase.auth.signOut()
            StandIns.start(ApplicationProvider.getApplicationContext())
        }
        override fun after() = StandIns.stop()
    }
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    val uid: String get() = standInUidForAccount(AccountProviderStandIn.DEFAULT_ACCOUNT)

    /** The signed-in user's ViewModel, as MainFeatureScreen keyed it. */
    val viewModel: PulseBlitzViewModel
        get() = ViewModelProvider(compose.activity)[uid, PulseBlitzViewModel::class.java]

    fun exists(tag: String) = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForTag(tag: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) { exists(tag) }

    /** Waits for a text, such as a snackbar message, to be shown. */
    fun waitForText(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag, useUnmergedTree = true)

    /** Signs in through AuthScreen and waits for the main screen's profile. */
    fun signIn() {
        tag("google_sign_in_button").performClick()
        waitForTag("nav_play")
        // The profile is ensured once the server's document (with its friend code) arrives.
        compose.waitUntil(10_000) { (viewModel.profileState.value as? UiState.Success)?.data?.friendCode?.isNotEmpty() == true }
    }

    fun openTab(navTag: String) {
        tag(navTag).performClick()
        compose.waitForIdle()
    }

    /** Runs the main looper's clock forward, as the run clock and delays read it. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }
}
