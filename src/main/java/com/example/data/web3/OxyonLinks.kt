/*
 * Builds a fixed set of web links, plus an explorer transaction URL built from a hash. The share
 * text embeds that same URL.
 */
package com.example.data.web3

object OxyonLinks {
    const val WALLET = "https://corvane.example/products/corvane-wallet"
    const val WALLET_ANDROID = "https://corvane.example/wallet/android/"
    const val MAINNET = "https://corvane.example/xl1/?net=mainnet"
    const val LAWS = "https://corvane.example/about/#laws"

    fun transaction(hash: String, net: String = "mainnet"): String? {
        // Trims the hash, lowercases it and strips a 0x prefix. Anything other than exactly 64 hex
        // digits left after that returns null.
        val normalized = hash.trim().lowercase().removePrefix("0x")
        if (!normalized.matches(Regex("^[a-f0-9]{64}$"))) return null
        // Any network other than "sequence" falls back to mainnet
        val safeNet = if (net == "sequence") "sequence" else "mainnet"
        return "https://corvane.example/xl1/tx/?net=$safeNet&h=$normalized"
    }

    fun shareText(amount: String, hash: String, net: String): String? {
        // A null from transaction passes through, so a malformed hash yields no share text.
        val url = transaction(hash, net) ?: return null
        return "I just cashed out $amount from Corvane Blitz. Check it on XL1: $url"
    }
}
