/*
 * Shows a modal rating dialog and reports taps to the caller. It never closes or decides anything
 * by itself: each star tap goes straight to onRate, and dismissing goes to onLater. The only state
 * is the selected star count. It is remembered inside the dialog content and starts at 0, so no
 * star is filled when the dialog first appears. It resets if the caller stops composing the prompt
 * and later shows it again.
 */
package com.daldano.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** Lowest star rating counted as a happy rating. */
const val HAPPY_STARS = 4

/**
 * Rating dialog: a mascot, five tappable stars and a "Maybe later" link.
 * The chosen star count is passed to [onRate].
 */
@Composable
internal fun RatingPrompt(onRate: (Int) -> Unit, onLater: () -> Unit) {
        // A back press, a tap outside the card and the "Maybe later" link all call onLater, so the
        // caller cannot tell them apart. The dialog stays visible until the caller stops composing
        // RatingPrompt.
        Dialog(onDismissRequest = onLater) {
                CardBox(bg = DaldaNoPalette.card) {
                        // Hold a selection so the tapped star visibly fills.
                        var selected by remember { mutableIntStateOf(0) }
                        Column(
                                modifier = Modifier.fillMaxWidth().padding(8.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                                HeroMascot(mood = Mood.CHEER, size = 110.dp)
                                AppText("Enjoying DaldaNo?", style = MaterialTheme.typography.headlineSmall, color = DaldaNoPalette.ink, textAlign = TextAlign.Center)
                                AppText(
                                        "Choose a rating. 4–5 stars opens our official website; 1–3 stars opens feedback.",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = DaldaNoPalette.muted,
                                        textAlign = TextAlign.Center
                                )
                                // Each star is filled when its value is at most selected. For
                                // example, selected = 3 fills stars 1–3 and outlines 4–5.
                                Row(
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        verticalAlignment = Alignment.Top
                                ) {
                                        (1..5).forEach { value ->
                                                val filled = value <= selected
                                                // The Icon's own contentDescription is null because
                                                // the semantics modifier below supplies the label.
                                                // The clip comes before clickable so the ripple
                                                // stays circular. The padding comes last, so the
                                                // 48dp square is the touch target and the glyph is
                                                // drawn in the 40dp inside it.
                                                Icon(
                                                        if (filled) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                                                        contentDescription = null,
                                                        modifier = Modifier
                                                                .size(48.dp)
                                                                .clip(CircleShape)
                                                                .clickable(role = Role.Button) {
                                                                        // selected is set before onRate runs, so the stars
                                                                        // fill even if the callback hides the dialog.
                                                                        selected = value
                                                                        // onRate fires on every tap with no confirm step,
                                                                        // including a repeat tap on the same star. The
                                                                        // caller can therefore receive several calls while
                                                                        // the dialog is open.
                                                                        onRate(value)
                                                                }
                                                                .semantics {
                                                                        // Screen readers hear "1 star" for the first star
                                                                        // and "2 stars" through "5 stars" for the rest.
                                                                        contentDescription = "$value ${if (value == 1) "star" else "stars"}"
                                                                }
                                                                .padding(4.dp),
                                                        tint = DaldaNoPalette.orange
                                                )
                                        }
                                }
                                // Adds 2dp on top of the Column's 10dp spacing, which sets the
                                // link a little further below the stars.
                                Spacer(Modifier.height(2.dp))
                                // Uses the same onLater callback as dismissing the dialog.
                                TextLink("Maybe later", onClick = onLater, color = DaldaNoPalette.muted, bold = true)
                        }
                }
        }
}
