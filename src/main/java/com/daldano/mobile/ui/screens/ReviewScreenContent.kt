/*
 * Holds fixed pieces of UI as composable lambda values, so the same text blocks, spinner and app
 * row can be handed to any matching content slot. The ones with a ColumnScope receiver can only be
 * invoked inside a column scope, which stacks their children in the written order; the spinner has
 * no receiver and fits any slot.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.IconBadge
import com.daldano.mobile.ui.Spinner

/**
 * A single paragraph that uses nothing from its receiver; the ColumnScope type only limits where
 * it can be invoked.
 */
internal val backupSavedNote: @Composable() (ColumnScope.() -> Unit) =
    {
        Body("Your backup is saved, but DaldaNo only turns apps off from a list someone has checked on the same model. Nothing will be changed.", color = DaldaNoPalette.ink)
    }

internal val spinner: @Composable() (() -> Unit) =
    {
        Spinner(size = 26.dp)
    }

/**
 * Each Body call emits its own element, so the calling column lays these out top to bottom as
 * three paragraphs.
 */
internal val installedAppsNotes: @Composable() (ColumnScope.() -> Unit) =
    {
        Body("These come from lists for other TVs, not yours. DaldaNo found them installed on your TV, but nobody has tested turning them off on this model.", color = DaldaNoPalette.ink)
        Body(
            text = "None are picked to start with. Only pick apps you know and don't use. Apps DaldaNo protects, like the Play Store, keyboard and TV inputs, are never shown.",
            color = DaldaNoPalette.ink
        )
        Body("Your backup is saved, so Restore everything turns them back on.", color = DaldaNoPalette.ink)
    }

internal val allAppsRow: @Composable() (ColumnScope.() -> Unit) =
    {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon = Icons.Rounded.Apps, color = DaldaNoPalette.blue)
            Spacer(Modifier.width(12.dp))
            // weight(1f) comes from the enclosing Row, so this column takes all width left after
            // the badge, the 12 dp gap and the chevron, which pins the chevron to the right edge.
            Column(Modifier.weight(1f)) {
                AppText("All apps on this TV", style = MaterialTheme.typography.titleMedium, color = DaldaNoPalette.ink)
                AppText("See every app with what it costs your TV, and turn off or uninstall any of them.", style = MaterialTheme.typography.bodyMedium, color = DaldaNoPalette.muted)
            }
            // A null contentDescription leaves the chevron out of accessibility announcements.
            Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = DaldaNoPalette.muted)
        }
    }
