/*
 * Lists the reward networks with the ids, display names, native symbols, RPC endpoints and
 * explorer bases needed to reach and show each chain. Lookup by id falls back to XL1 instead of
 * failing.
 */
package com.example.data.web3

enum class RewardNetwork(
    val id: String,
    val displayName: String,
    val chainId: Long?,
    val nativeSymbol: String,
    val rpcUrl: String,
    val explorerBaseUrl: String
) {
    /**
     * XL1 is the only entry whose chainId is null, so code that reads chainId must handle a
     * missing value.
     */
    XL1(
        id = "xl1",
        displayName = "XYO Layer One (XL1)",
        chainId = null,
        nativeSymbol = "XL1",
        rpcUrl = "https://api.chain.xyo.network/rpc",
        explorerBaseUrl = "https://explore.xyo.network/xl1/mainnet"
    ),
    BASE(
        id = "base",
        displayName = "Base Mainnet",
        chainId = 8453L,
        nativeSymbol = "ETH",
        rpcUrl = "https://mainnet.base.org",
        explorerBaseUrl = "https://basescan.org"
    ),
    POLYGON(
        id = "polygon",
        displayName = "Polygon PoS",
        chainId = 137L,
        nativeSymbol = "POL",
        rpcUrl = "https://polygon-rpc.com",
        explorerBaseUrl = "https://polygonscan.com"
    ),
    /**
     * This is a test network that shares BASE's ETH symbol. Ids must stay distinct, because fromId
     * returns the first match.
     */
    BASE_SEPOLIA(
        id = "base_sepolia",
        displayName = "Base Sepolia",
        chainId = 84532L,
        nativeSymbol = "ETH",
        rpcUrl = "https://sepolia.base.org",
        explorerBaseUrl = "https://sepolia.basescan.org"
    );

    /**
     * Matching is exact and case-sensitive, so "Base" resolves to XL1 rather than BASE.
     */
    companion object {
        // Unknown ids fall back to XL1
        fun fromId(id: String): RewardNetwork = entries.find { it.id == id } ?: XL1
    }
}
