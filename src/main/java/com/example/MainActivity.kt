package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.ui.screens.AppNavigation
import com.example.ui.theme.PulseBlitzTheme

/** The launcher activity: the themed app navigation. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PulseBlitzTheme { AppNavigation() } }
    }
}
