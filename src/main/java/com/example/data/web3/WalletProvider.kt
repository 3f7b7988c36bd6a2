/*
 * Enumerates wallet choices, each with a display name and a URI used to open or describe it.
 * Unlike RewardNetwork, lookup returns null for an unknown id.
 */
package com.example.data.web3

enum class WalletProvider(
    val id: String,
    val displayName: String,
    val deepLinkUri: String
) {
    OXYON(
        id = "oxyon",
        displayName = "Corvane Wallet",
        deepLinkUri = "oxyon://"
    ),
    /**
     * This entry's URI is a web page, while the others use app or payment schemes.
     */
    XL1(
        id = "xl1",
        displayName = "XL1 Wallet",
        deepLinkUri = "https://docs.xyo.network/developers/xl1-wallet"
    ),
    METAMASK(
        id = "metamask",
        displayName = "MetaMask",
        deepLinkUri = "metamask://"
    ),
    COINBASE(
        id = "coinbase",
        displayName = "Coinbase Wallet",
        deepLinkUri = "cbwallet://"
    ),
    TRUST(
        id = "trust",
        displayName = "Trust Wallet",
        deepLinkUri = "trust://"
    ),
    MANUAL(
        id = "manual",
        displayName = "Direct 0x Address",
        deepLinkUri = "ethereum:"
    );

    companion object {
        /**
         * Matching is exact, so "MetaMask" gives null while "metamask" gives METAMASK.
         */
        fun fromId(id: String): WalletProvider? = entries.find { it.id == id }
    }
}
