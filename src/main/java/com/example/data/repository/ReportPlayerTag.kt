/*
 * Posts a player report to the backend once the reason passes the REPORT_REASONS check.
 */
package com.example.data.repository

import org.json.JSONObject

suspend fun GameRepository.reportPlayerTagRequest(
    reportedUserId: String,
    reason: String
): String {
    require(reason in REPORT_REASONS) { "Choose a reason." }
    val body = JSONObject().put("reportedUserId", reportedUserId).put("reason", reason)
    // Falls back to "reported" when the reply has no status field.
    return api.post("v1/reports", body).optString("status", "reported")
}
