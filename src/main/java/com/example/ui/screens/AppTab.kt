/*
 * Defines the app's fixed set of primary navigation destinations. Each constant bundles a display
 * label, a filled icon for the selected state, an outlined icon for the unselected state, and a
 * tag string. Enum declaration order fixes the ordinals, so any code iterating `entries` or
 * `values()` gets PLAY, DAILY, RANKS, WALLET, HOWTO in that order.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Info
import androidx.compose.ui.graphics.vector.ImageVector

/** Primary navigation destinations */
enum class AppTab(
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String
) {
    PLAY(
        "Play",
        Icons.Filled.Bolt,
        Icons.Outlined.Bolt,
        "nav_play"
    ),
    /**
     * The constant name and the label differ here: DAILY is shown to users as "Trials".
     */
    DAILY(
        "Trials",
        Icons.Filled.Flag,
        Icons.Outlined.Flag,
        "nav_daily"
    ),
    RANKS(
        "Ranks",
        Icons.Filled.EmojiEvents,
        Icons.Outlined.EmojiEvents,
        "nav_ranks"
    ),
    /**
     * WALLET is likewise shown as "Rewards", not under its constant name.
     */
    WALLET(
        "Rewards",
        Icons.Filled.AccountBalanceWallet,
        Icons.Outlined.AccountBalanceWallet,
        "nav_wallet"
    ),
    HOWTO(
        "How to",
        Icons.Filled.Info,
        Icons.Outlined.Info,
        "nav_how_to"
    )
}
