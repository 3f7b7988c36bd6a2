/*
 * Builds a dark and a light Material 3 color scheme from the palette constants, plus one shared
 * set of corner shapes. PulseBlitzTheme picks one scheme from a flag and installs it with the
 * shapes and typography through MaterialTheme, so composables inside `content` read these values
 * from MaterialTheme. The light scheme sets fewer roles than the dark one: it has no containers,
 * no outlineVariant and no surfaceContainerHigh. Those roles keep the lightColorScheme defaults.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Premium Dark Mode base schema utilizing Titanium Graphite surfaces and gold accent
private val PulseDarkColorScheme = darkColorScheme(
    primary = ChampagneGold,
    onPrimary = Color(0xFF18150B),
    primaryContainer = GoldContainer,
    onPrimaryContainer = Color(0xFFE9D59A),
    
    secondary = Titanium,
    onSecondary = Color(0xFF17191C),
    secondaryContainer = TitaniumContainer,
    onSecondaryContainer = TextPrimary,
    
    tertiary = SignalGreen,
    onTertiary = Color(0xFF002410),
    
    background = GraphiteBg,
    onBackground = TextPrimary,
    
    surface = GraphiteSurface,
    onSurface = TextPrimary,
    surfaceVariant = GraphiteSurfaceVariant,
    onSurfaceVariant = TextSecondary,
    
    error = SignalRed,
    onError = Color(0xFF33000B),
    errorContainer = SignalRedContainer,
    onErrorContainer = Color(0xFFFFD9DF),
    
    outline = OutlineDark,
    outlineVariant = OutlineSubtle,
    
    surfaceContainerHigh = GraphiteSurfaceHigh
)

// Premium light palette (Darkroom daylight)
private val PulseLightColorScheme = lightColorScheme(
    primary = LightPrimary,
    onPrimary = Color.White,
    
    secondary = LightSecondary,
    onSecondary = Color.White,
    
    tertiary = LightTertiary,
    onTertiary = Color.White,
    
    background = LightBg,
    onBackground = LightTextPrimary,
    
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightTextSecondary,
    
    error = SignalRed,
    onError = Color.White,
    outline = Color(0xFFCBD4EC)
)

// Premium tool shapes (Metallic compact geometry)
val PulseShapes = Shapes(
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp)
)

/**
 * darkTheme defaults to true, so a caller that omits it always gets the dark scheme. This function
 * does not itself consult any system setting.
 */
@Composable
fun PulseBlitzTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Both schemes are top-level vals built once, so switching modes only swaps which prebuilt
    // scheme is passed on.
    val colorScheme = if (darkTheme) PulseDarkColorScheme else PulseLightColorScheme

    // Only colorScheme varies with the flag. Typography and shapes are the same in both modes,
    // with corner radii from 6dp for small to 16dp for extraLarge.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = AppTypography,
        shapes = PulseShapes,
        content = content
    )
}
