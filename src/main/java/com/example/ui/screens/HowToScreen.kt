/*
 * Reads a bundled JSON guide from the app's assets and shows it as a scrolling Compose screen.
 * parseHowTo turns the text into a HowToGuide of titled sections. loadHowTo wraps the asset read
 * and the parse so that any exception becomes null. HowToScreen calls loadHowTo once, then shows
 * either a fallback message or the intro, an optional callout, one item per section and the
 * footer.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.RewardGold
import org.json.JSONObject

/** Parses how_to.json. */
fun parseHowTo(json: String): HowToGuide {
	// Required keys are read with get methods, which throw JSONException when a key is absent or
	// has the wrong type; loadHowTo depends on this to report a malformed file as null.
	val root = JSONObject(json)
	val sectionsArr = root.getJSONArray("sections")
	val sections =
		(0 until sectionsArr.length()).map { i ->
			val obj = sectionsArr.getJSONObject(i)
			// Each entry is read as a string, so {"id":"a","title":"T","items":["x","y"]} yields
			// items [x, y] in file order.
			val itemsArr = obj.getJSONArray("items")
			HowToSection(
				id = obj.getString("id"),
				title = obj.getString("title"),
				items = (0 until itemsArr.length()).map { j -> itemsArr.getString(j) },
			)
		}
	// optString returns an empty string for a missing callout or footer, and HowToScreen checks
	// for that empty value before showing the callout.
	return HowToGuide(
		title = root.getString("title"),
		intro = root.getString("intro"),
		callout = root.optString("callout"),
		sections = sections,
		footer = root.optString("footer"),
	)
}

/** Loads the bundled guide from assets, or null on any failure. */
fun loadHowTo(context: Context): HowToGuide? =
	runCatching {
		// use closes the reader even if readText throws, and runCatching catches failures from
		// opening, reading and parsing alike.
		parseHowTo(context.assets.open("how_to.json").bufferedReader().use { it.readText() })
	}.getOrNull()

/**
 * The offline in-app guide. All content is data-driven from assets/how_to.json.
 */
@Composable
fun HowToScreen(
	onBack: () -> Unit,
	modifier: Modifier = Modifier,
) {
	val context = LocalContext.current
	// Loaded once and cached for the screen's lifetime; null only if the asset is missing or unparseable.
	val guide = remember { loadHowTo(context) }
	Column(
		modifier = modifier.fillMaxSize().testTag("how_to_screen"),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,
	) {
		Row(
			modifier = Modifier.padding(4.dp),
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.Start,
		) {
			IconButton(
				onClick = onBack,
				modifier = Modifier.testTag("how_to_back"),
				content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") },
			)
			Text(
				text = guide?.title ?: "How to play & earn",
				style = MaterialTheme.typography.titleLarge,
			)
		}

		if (guide == null) {
			Text(
				text = "The guide couldn't be loaded. Visit games.example/how-to/",
				modifier = Modifier.padding(16.dp),
			)
		} else {
			LazyColumn(
				contentPadding = PaddingValues(16.dp),
				verticalArrangement = Arrangement.spacedBy(12.dp),
			) {
				item(key = "intro") {
					Text(text = guide.intro, style = MaterialTheme.typography.bodyMedium)
				}
				// Only the callout is skipped when its text is empty; the footer item is added
				// either way.
				if (guide.callout.isNotEmpty()) {
					item(key = "callout") {
						Card(
							modifier = Modifier.fillMaxWidth(),
							colors = CardDefaults.cardColors(containerColor = RewardGold.copy(alpha = 0.1f)),
							border = BorderStroke(1.dp, RewardGold.copy(alpha = 0.5f)),
						) {
							Text(
								text = guide.callout,
								modifier = Modifier.padding(14.dp),
								color = RewardGold,
								fontWeight = FontWeight.SemiBold,
								style = MaterialTheme.typography.bodyMedium,
							)
						}
					}
				}
				// The prefix keeps section keys apart from the fixed intro, callout and footer
				// keys, but section ids must still be unique, since LazyColumn rejects duplicate
				// keys.
				items(guide.sections, key = { "howto_${it.id}" }) { HowToSectionItem(it) }
				item(key = "footer") {
					Text(
						text = guide.footer,
						color = MaterialTheme.colorScheme.onSurfaceVariant,
						style = MaterialTheme.typography.bodySmall,
					)
				}
			}
		}
	}
}
