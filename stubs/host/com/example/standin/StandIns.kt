// Start and stop of the stand-ins for the tests and the start launcher (the host's part): the
// HTTPS server with the game-server and XL1-node stand-ins, the Google account provider stand-in
// behind Credential Manager, and an empty Firestore stand-in database.
package com.example.standin

import android.content.Context
import com.example.R
import okhttp3.OkHttpClient
import okhttp3.Request

object StandIns {
    /**
     * Resets the game server (fresh players, real-time clock, payouts open), the XL1 node and the
     * app's Firestore database, installs the Google account provider signed in as [account] and
     * serves HTTPS on 443. Call before the activity is created; safe to call again while running.
     */
    fun start(context: Context, account: String? = AccountProviderStandIn.DEFAULT_ACCOUNT) {
        val app = context.applicationContext
        GameServerStandIn.reset(app.getString(R.string.firestore_database_id))
        Xl1NodeStandIn.reset()
        StandInAccounts.install(app, account)
        StandInServer.start()
    }

    fun stop() = StandInServer.stop()

    /** What the wallet app does with a verification link the app hands it: opens it. Returns the HTTP status. */
    fun openInWalletApp(url: String): Int =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code }
}
