package com.example.ui.components

/** A reward text line, optionally highlighted and tagged. */
data class RewardLine(
    val text: String,
    val highlight: Boolean = false,
    val tag: String = "",
)
