/*
 * Two composables draw brand visuals and share no state. OxyonIdentity places the logo image
 * beside a column holding a two-colour wordmark and a tagline. SignalReticle draws a crosshair
 * target on a Canvas in a caller-given colour, sizing every part from the Canvas's smaller side.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R

/**
 * Oxyon Blitz wordmark and tagline next to the logo image.
 */
@Composable
fun OxyonIdentity(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.img_pulse_icon),
            contentDescription = "Oxyon Blitz logo",
            modifier = Modifier.width(52.dp).height(52.dp),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both spans form one Text. The trailing space in "OXYON " is what separates the
            // words, and only the second word follows the theme's primary colour.
            val wordmark = buildAnnotatedString {
                withStyle(SpanStyle(color = Color(0xFFF2F3F5))) { append("OXYON ") }
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                    append("BLITZ")
                }
            }
            // The weight and letter spacing apply to the whole annotated string on top of
            // titleLarge, so both coloured spans get them.
            Text(
                text = wordmark,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp,
            )
            Text(
                text = "FIND YOUR SIGNAL",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 2.sp,
            )
        }
    }
}

@Composable
fun SignalReticle(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The description is attached through semantics so accessibility services can announce the
    // drawing.
    Canvas(
        modifier = modifier.semantics { contentDescription = "Signal target" },
    ) {
        // Every size is a fraction of minDimension. On a 100x200 canvas the ring radius is 30, the
        // dot radius is 4.5 and the ticks run from 37 to 47, so the ticks sit outside the ring and
        // inside the edge at 50.
        val radius = size.minDimension * 0.30f
        // The stroke width is converted from dp so the ring and the ticks keep the same thickness
        // on any screen density.
        val stroke = 1.5.dp.toPx()
        drawCircle(
            color = color,
            radius = radius,
            center = center,
            style = Stroke(width = stroke),
        )
        // With no style given, this circle is drawn filled and forms the centre dot.
        drawCircle(
            color = color,
            radius = size.minDimension * 0.045f,
            center = center,
        )

        val outer = size.minDimension * 0.47f
        val inner = size.minDimension * 0.37f
        // Scaling each unit vector by inner and outer gives one tick each to the right, left, down
        // and up, since y grows downward on a Canvas.
        listOf(
            Offset(1f, 0f),
            Offset(-1f, 0f),
            Offset(0f, 1f),
            Offset(0f, -1f),
        ).forEach { direction ->
            drawLine(
                color = color,
                start = center + direction * inner,
                end = center + direction * outer,
                strokeWidth = stroke,
            )
        }
    }
}
