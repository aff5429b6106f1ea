/*
 * Draws fixed layout pieces for the start and walkthrough screens from the shared palette and
 * typography. PhoneFrame clips and outlines a rounded card, puts a speaker bar at its top and then
 * runs the caller's content in the same column, so that content inherits the frame's padding and
 * 12 dp spacing. WalkthroughCard sets a round step badge beside a text column that takes the rest
 * of the row. NeedBlurb has no layout of its own: it invokes backupSavedNote in the caller's
 * column, which is why it needs a ColumnScope receiver.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.DaldaNoPalette

/** Content drawn inside the outline of a phone, with a speaker slot at the top. */
@Composable
fun PhoneFrame(content: @Composable ColumnScope.() -> Unit) {
    // One shape serves both clip and border, so the 3 dp outline follows the same 30 dp corners
    // the background is cut to.
    val shape = RoundedCornerShape(30.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DaldaNoPalette.card)
            .border(3.dp, DaldaNoPalette.line, shape)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Padding comes before clip and background, so the fill is a 56 by 5 dp bar with 2 dp
            // of empty space above and below it.
            Box(Modifier.width(56.dp).padding(vertical = 2.dp).clip(RoundedCornerShape(3.dp)).background(DaldaNoPalette.line).size(56.dp, 5.dp))
        }
        // Content runs in this column, so the 12 dp spacedBy gap also separates it from the
        // speaker bar.
        content()
    }
}

/** One numbered tip: a step badge, a title and its explanation. */
@Composable
fun WalkthroughCard(step: String, title: String, body: String) {
    // Top alignment keeps the badge level with the title when the body wraps over several lines.
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(30.dp).clip(CircleShape).background(DaldaNoPalette.ink),
            contentAlignment = Alignment.Center,
        ) {
            AppText(step, color = Color(0xFF14213A), style = MaterialTheme.typography.titleMedium, translate = false)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column the width left after the 30 dp badge and the 12 dp spacer,
        // so long text wraps instead of pushing past the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AppText(title, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
            AppText(body, color = DaldaNoPalette.ink, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Why a TV without a tested list gets no changes. */
@Composable
fun ColumnScope.NeedBlurb() = backupSavedNote()
