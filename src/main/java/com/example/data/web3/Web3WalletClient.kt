/*
 * Reads an XL1 wallet's native balance over JSON-RPC and posts payout requests to a configured
 * HTTPS relayer, both on the IO dispatcher. Addresses are normalized before they are checked or
 * sent, so a "0x"-prefixed or upper-case input and its bare lowercase form are treated alike.
 * fetchOnChainBalance wraps every failure in a Result. submitPayoutToRelayer throws only for bad
 * arguments and turns missing configuration, HTTP errors and exceptions into a
 * QueuedPendingRelayer result. One OkHttpClient, with 8 s connect and 10 s read timeouts, serves
 * both calls.
 */
package com.example.data.web3

import com.example.BuildConfig
import com.example.data.model.RewardEconomy
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Real on-chain reads + optional relayer-backed payout submission for XYO Layer One payouts. */
class Web3WalletClient(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
) {
    /**
     * The check runs on the normalized form, so surrounding spaces, upper case and a leading "0x"
     * are accepted; what remains must be exactly 40 hex digits.
     */
    fun isValidXl1Address(address: String): Boolean =
        XL1_ADDRESS_REGEX.matches(normalizeXl1Address(address))

    fun normalizeXl1Address(address: String): String =
        address.trim().lowercase(Locale.US).removePrefix("0x")

    /**
     * Inputs shorter than 12 characters after trimming come back whole; longer ones keep their
     * first 6 and last 4 characters, e.g. "0x1234567890abcdef" becomes "0x1234...cdef".
     */
    fun shortAddress(address: String): String {
        val clean = address.trim()
        if (clean.length < 12) return clean
        return "${clean.take(6)}...${clean.takeLast(4)}"
    }

    /**
     * submitPayoutToRelayer repeats this same endpoint test before posting; only a non-placeholder
     * https URL counts as configured.
     */
    fun isRelayerConfigured(): Boolean {
        val relayerUrl = BuildConfig.PAYOUT_RELAYER_URL.trim()
        return relayerUrl.isNotBlank() &&
            relayerUrl != PLACEHOLDER_URL &&
            relayerUrl.startsWith("https://")
    }

    suspend fun fetchOnChainBalance(address: String, network: RewardNetwork): Result<OnChainBalanceSnapshot> =
        withContext(Dispatchers.IO) {
            // The address is checked before the network, so an invalid address is reported even
            // when the network is not XL1.
            if (!isValidXl1Address(address)) {
                return@withContext Result.failure(IllegalArgumentException("Invalid XL1 wallet address"))
            }
            try {
                require(network == RewardNetwork.XL1) { "Balance queries require XYO Layer One" }
                val cleanAddress = normalizeXl1Address(address)
                // The params take the shape [[address], {}]. The result is expected to be an array
                // whose first object maps the bare lowercase address to a hex atto amount.
                val raw = executeJsonRpc(
                    rpcUrl = network.rpcUrl,
                    method = "accountBalanceViewer_qualifiedAccountBalances",
                    params = JSONArray().put(JSONArray().put(cleanAddress)).put(JSONObject())
                ) as? JSONArray ?: error("Invalid XL1 balance response")
                val balanceAtto = raw.getJSONObject(0).getString(cleanAddress).let(::parseHexBigInteger)
                // Dividing by 10^18 at scale 18 is always exact, so UNNECESSARY never throws; e.g.
                // 1500000000000000000 atto becomes "1.5" after trailing zeros are stripped.
                val formatted = BigDecimal(balanceAtto)
                    .divide(ATTO_PER_XL1, 18, RoundingMode.UNNECESSARY)
                    .stripTrailingZeros()
                    .toPlainString()
                Result.success(OnChainBalanceSnapshot(network, "$formatted ${network.nativeSymbol}"))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** Posts a payout request to the relayer; answers with a pending result when the relayer is unavailable. */
    suspend fun submitPayoutToRelayer(
        payoutId: String,
        userId: String,
        walletAddress: String,
        network: RewardNetwork,
        amountHundredths: Int,
        gemCost: Int,
        authToken: String
    ): RelayerSettlementResult = withContext(Dispatchers.IO) {
        if (network != RewardNetwork.XL1) {
            throw IllegalArgumentException("Payouts require XYO Layer One")
        }
        if (!isValidXl1Address(walletAddress)) {
            throw IllegalArgumentException("Invalid XL1 wallet address")
        }
        if (amountHundredths <= 0) {
            throw IllegalArgumentException("Amount must be positive")
        }
        // The endpoint is read before the token is checked, but a blank token still throws even
        // when no relayer is configured.
        val endpoint = BuildConfig.PAYOUT_RELAYER_URL.trim()
        if (authToken.isBlank()) {
            throw IllegalArgumentException("Sign in before requesting a payout")
        }
        // A missing or placeholder relayer is not treated as an error; the payout is reported as
        // queued instead.
        if (
            endpoint.isBlank() ||
            endpoint == PLACEHOLDER_URL ||
            !endpoint.startsWith("https://")
        ) {
            return@withContext RelayerSettlementResult.QueuedPendingRelayer(
                "Relayer endpoint not configured in Secrets"
            )
        }

        try {
            val body = JSONObject().apply {
                put("payoutId", payoutId)
                put("userId", userId)
                put("walletAddress", normalizeXl1Address(walletAddress))
                put("network", network.id)
                put("schemaVersion", 2)
                put("tokenSymbol", "XL1")
                // One hundredth is 10^16 atto, so amountHundredths 150 sends amountXl1 "1.50" and
                // amountAttoXl1 150 × 10^16 = 1500000000000000000.
                put("amountXl1", BigDecimal.valueOf(amountHundredths.toLong(), 2).toPlainString())
                put("amountHundredths", amountHundredths)
                put("amountAttoXl1", BigInteger.valueOf(amountHundredths.toLong()).multiply(BigInteger("10000000000000000")).toString())
                put("gemCost", gemCost)
                put("rewardPolicyVersion", RewardEconomy.POLICY_VERSION)
                put("pointsPerXl1", RewardEconomy.POINTS_PER_XL1)
            }
            val request = Request.Builder()
                .url(endpoint)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer $authToken")
                .build()
            // The body is read before the status is checked; a non-2xx status yields a queued
            // result that carries the HTTP code.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@use RelayerSettlementResult.QueuedPendingRelayer(
                        "Relayer HTTP ${response.code}"
                    )
                }
                val txHash = JSONObject(responseBody).optString("txHash", "").trim()
                // Only a 64-hex hash, with or without "0x", counts as submitted; a missing or
                // malformed hash leaves the payout queued.
                if (TX_HASH_REGEX.matches(txHash)) {
                    RelayerSettlementResult.Submitted(txHash)
                } else {
                    RelayerSettlementResult.QueuedPendingRelayer("Awaiting relayer tx confirmation")
                }
            }
        } catch (error: Exception) {
            // Any exception in the try block, including network failures and a response body that
            // is not JSON, becomes a queued result instead of propagating.
            RelayerSettlementResult.QueuedPendingRelayer(error.localizedMessage ?: "Relayer unreachable")
        }
    }

    /**
     * Sends a JSON-RPC 2.0 request with the fixed id 1 and returns the raw "result" value. A
     * non-2xx status or an "error" member throws IllegalStateException, which fetchOnChainBalance
     * turns into a failure.
     */
    private fun executeJsonRpc(rpcUrl: String, method: String, params: JSONArray): Any {
        val body = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", 1)
            put("method", method)
            put("params", params)
        }
        val request = Request.Builder()
            .url(rpcUrl)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .build()
        httpClient.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("RPC HTTP ${response.code}")
            val json = JSONObject(responseBody)
            if (json.has("error")) {
                val error = json.getJSONObject("error")
                error(error.optString("message", "JSON-RPC error"))
            }
            return json.get("result")
        }
    }

    /**
     * An empty string or a bare "0x" parses as zero; any other non-hex text throws
     * NumberFormatException.
     */
    private fun parseHexBigInteger(hex: String): BigInteger =
        BigInteger(hex.removePrefix("0x").ifEmpty { "0" }, 16)

    private companion object {
        const val PLACEHOLDER_URL = "YOUR_PAYOUT_RELAYER_URL"
        // The pattern allows only lowercase because it is matched against normalized addresses.
        val XL1_ADDRESS_REGEX = Regex("^[a-f0-9]{40}$")
        val TX_HASH_REGEX = Regex("^(0x)?[a-fA-F0-9]{64}$")
        val ATTO_PER_XL1 = BigDecimal("1000000000000000000")
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
