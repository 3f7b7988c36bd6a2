/*
 * Checks that the app starts signed out and shows the Google button again after signing in and
 * then signing out from the Rewards tab.
 */
package com.example

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

class StartAndSignInTest : AppHarness() {
    @Test
    fun startsSignedOutSignsInAndOut() {
        waitForTag("google_sign_in_button")
        signIn()
        openTab("nav_wallet")
        waitForTag("sign_out_button")
        tag("sign_out_button").performScrollTo().performClick()
        waitForTag("google_sign_in_button")
    }
}
