package com.example.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class WalletLinkHandoffCollector(
    private val context: Context,
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only plain https links without user info are handed to the wallet browser.
        val parsed = Uri.parse(value)
        // A missing host or any other scheme drops the link silently, with no snackbar.
        if (parsed.scheme != "https" || parsed.host == null || parsed.userInfo != null) {
            return
        }

        // appendQueryParameter percent-encodes the whole link into the url query parameter.
        val walletUri = Uri.parse("oxyon://browse").buildUpon().appendQueryParameter("url", value).build()
        val intent = Intent(Intent.ACTION_VIEW, walletUri)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val store = Uri.parse("https://play.google.com/store/apps/details?id=io.oxyon.wallet")
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, store))
            } catch (e: ActivityNotFoundException) {
                // No store app either; the snackbar below still tells the user what to do.
            }
            // Shown whenever the wallet app is missing, whether or not the store opened.
            snackbarHostState.showSnackbar("Install Oxyon Wallet, then tap Claim again.")
        }
    }
}
