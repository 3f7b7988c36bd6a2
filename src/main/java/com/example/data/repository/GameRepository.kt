package com.example.data.repository

/**
 * Report reason codes; order is kept as listed.
 */
val REPORT_REASONS = listOf("offensive", "impersonation", "personal_info", "other")
