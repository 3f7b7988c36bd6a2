package com.example.ui.screens

/** Structured rules content for the How to tab */
data class HowToGuide(
    val title: String,
    val intro: String,
    val callout: String,
    val sections: List<HowToSection>,
    val footer: String
)
