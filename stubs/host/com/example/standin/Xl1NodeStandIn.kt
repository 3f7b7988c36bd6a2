// The XL1 JSON-RPC node read by Web3WalletClient.fetchOnChainBalance (a server: small replacement).
// Served by StandInServer for https://api.chain.xyo.network/rpc; answers only
// accountBalanceViewer_qualifiedAccountBalances with the balances it keeps, which are what the
// game-server stand-in has paid out (credit). Any other method gets a JSON-RPC error object.
package com.example.standin

import java.math.BigInteger
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object Xl1NodeStandIn {
    private val balances = ConcurrentHashMap<String, BigInteger>()

    private fun key(address: String) = address.trim().lowercase(Locale.US).removePrefix("0x")

    /** Adds [atto] (10^-18 XL1) to [address]. */
    fun credit(address: String, atto: BigInteger) { balances.merge(key(address), atto, BigInteger::add) }

    fun balanceOf(address: String): BigInteger = balances[key(address)] ?: BigInteger.ZERO

    fun reset() = balances.clear()

    /** Answers one JSON-RPC 2.0 request body. */
    fun handle(body: String): String {
        val request = runCatching { JSONObject(body) }.getOrNull()
            ?: return error(JSONObject.NULL, -32700, "Parse error")
        val id = request.opt("id") ?: JSONObject.NULL
        if (request.optString("method") != "accountBalanceViewer_qualifiedAccountBalances") {
            return error(id, -32601, "Method not found")
        }
        val addresses = request.optJSONArray("params")?.optJSONArray(0) ?: return error(id, -32602, "Invalid params")
        val balancesByAddress = JSONObject()
        for (i in 0 until addresses.length()) {
            val address = addresses.optString(i)
            balancesByAddress.put(address, "0x" + balanceOf(address).toString(16))
        }
        return JSONObject().put("jsonrpc", "2.0").put("id", id)
            .put("result", org.json.JSONArray().put(balancesByAddress)).toString()
    }

    private fun error(id: Any, code: Int, message: String) = JSONObject().put("jsonrpc", "2.0").put("id", id)
        .put("error", JSONObject().put("code", code).put("message", message)).toString()
}
