/*
 * Turns badge id strings into display metadata and draws two small Compose elements: a circular
 * badge avatar and a gem balance chip. AvatarBadgeIcon resolves its id through badgeMetaFor on
 * every composition and takes all of its circle, border and icon colors from the returned accent,
 * so each badge's look is set entirely by its when branch. GemBalanceChip does not use the badge
 * data and takes its colors from the MaterialTheme secondary roles.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Flare
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.ChampagneGold
import com.example.ui.theme.SignalGreen
import com.example.ui.theme.SignalRed
import com.example.ui.theme.Titanium

/**
 * Accent colors used only by the badge branches below, next to the theme colors imported above.
 */
val HypeMagenta = Color(0xFFFF4FA3)
val StreakOrange = Color(0xFFFF8A2A)
val SeasonCyan = Color(0xFF3FE0FF)

/**
 * Any id without a branch, including an empty string, falls back to the prism meta, so the
 * returned id can differ from the input; for example, badgeMetaFor("streak99") returns id "prism".
 * Several badges share an accent: streak7 and streak30 both use StreakOrange, and bolt and the
 * fallback both use Titanium.
 */
fun badgeMetaFor(badgeId: String): BadgeMeta = when (badgeId) {
    "season_top10" -> BadgeMeta(
        id = "season_top10",
        label = "Season Top 10",
        icon = Icons.Filled.MilitaryTech,
        accent = SeasonCyan
    )
    "streak7" -> BadgeMeta(
        id = "streak7",
        label = "Week on Fire",
        icon = Icons.Filled.LocalFireDepartment,
        accent = StreakOrange
    )
    "streak30" -> BadgeMeta(
        id = "streak30",
        label = "Unbroken Signal",
        icon = Icons.Filled.Whatshot,
        accent = StreakOrange
    )
    "hype" -> BadgeMeta(
        id = "hype",
        label = "Hype Supporter",
        icon = Icons.Filled.Campaign,
        accent = HypeMagenta
    )
    "crown" -> BadgeMeta(
        id = "crown",
        label = "Convergence",
        icon = Icons.Filled.EmojiEvents,
        accent = ChampagneGold
    )
    "bolt" -> BadgeMeta(
        id = "bolt",
        label = "Vector",
        icon = Icons.Filled.Bolt,
        accent = Titanium
    )
    "nova" -> BadgeMeta(
        id = "nova",
        label = "Origin",
        icon = Icons.Filled.Flare,
        accent = SignalRed
    )
    "comet" -> BadgeMeta(
        id = "comet",
        label = "Nexus",
        icon = Icons.Filled.RocketLaunch,
        accent = SignalGreen
    )
    else -> BadgeMeta(
        id = "prism",
        label = "Signal",
        icon = Icons.Filled.AutoAwesome,
        accent = Titanium
    )
}

/**
 * The icon scales with size: the default 40.dp gives a 22.dp glyph (40 × 0.55).
 */
@Composable
fun AvatarBadgeIcon(
    badgeId: String,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier
) {
    // Unknown ids still render as the fallback badge rather than failing.
    val meta = badgeMetaFor(badgeId)
    // clip comes before background so the radial gradient fills only the circle. The gradient
    // fades the accent from 0.28 alpha at the center to 0.08 at the edge, inside a 1.5.dp ring at
    // 0.7 alpha.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        meta.accent.copy(alpha = 0.28f),
                        meta.accent.copy(alpha = 0.08f)
                    )
                )
            )
            .border(1.5.dp, meta.accent.copy(alpha = 0.7f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The badge label serves as the accessibility description, so the fallback reads as
        // "Signal".
        Icon(
            imageVector = meta.icon,
            contentDescription = meta.label,
            modifier = Modifier.size(size * 0.55f),
            tint = meta.accent
        )
    }
}

/**
 * Shows the balance as a pill; gems is printed raw with no digit grouping, so 12500 appears as
 * "12500" and a negative value keeps its minus sign.
 */
@Composable
fun GemBalanceChip(gems: Long, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a percentage, which makes the ends fully round. Padding is applied
    // after the border so the content sits inside the outline.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.75f))
            .border(
                1.dp,
                MaterialTheme.colorScheme.secondary.copy(alpha = 0.55f),
                RoundedCornerShape(50)
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Fixed description for screen readers, independent of the amount shown.
        Icon(
            imageVector = Icons.Filled.Diamond,
            contentDescription = "Pulse Points",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
        // The value is built with Long.toString, so it has no locale formatting.
        Text(
            text = gems.toString(),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
