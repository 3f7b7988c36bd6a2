package com.example.ui.screens

/** Titled instruction block for the rule guide */
data class HowToSection(
    val id: String,
    val title: String,
    val items: List<String>
)
