/*
 * Ready-made composable lambdas for the all-apps screen's search field and its uninstall dialog:
 * icons, a placeholder, button labels, a title and explanatory notes. Each is a val on a singleton
 * object, so every lambda is built once, captures no state, and is shared by all callers. The
 * labels need a RowScope receiver and the notes a ColumnScope receiver, so they only fit slots
 * that supply that scope.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.DaldaNoPalette

internal object AllAppsScreenTexts {
    /**
     * Carries a content description, unlike searchIcon, which passes null so accessibility
     * services treat it as decorative.
     */
    val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, contentDescription = "Clear search", tint = DaldaNoPalette.muted) }
    val searchPlaceholder: @Composable () -> Unit = { AppText("Search apps", color = DaldaNoPalette.muted) }
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Search, contentDescription = null, tint = DaldaNoPalette.muted) }
    /**
     * Red with titleMedium; cancelLabel uses blue in the same style, giving the dialog's two
     * buttons matching text size.
     */
    val uninstallForGoodLabel: @Composable RowScope.() -> Unit = { AppText(text = "Uninstall for good", color = DaldaNoPalette.red, style = MaterialTheme.typography.titleMedium) }
    val cancelLabel: @Composable RowScope.() -> Unit = { AppText(text = "取消", color = DaldaNoPalette.blue, style = MaterialTheme.typography.titleMedium) }
    val uninstallTitle: @Composable () -> Unit = { AppText(text = "Uninstall apps you installed?", color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleLarge) }
    /**
     * The three Body paragraphs stack in the order written, which is the order they are read on
     * screen.
     */
    val turnOffOrUninstallNotes: @Composable ColumnScope.() -> Unit = {
        Body("Turn off hides the app and stops it. One tap brings it back.", DaldaNoPalette.ink)
        Body("Uninstall frees storage. Apps that came with the TV stay on its system part, so Restore reinstalls them.", DaldaNoPalette.ink)
        Body("Apps you installed always uninstall: that's the only way to remove them, and it's permanent.", DaldaNoPalette.ink)
    }
}
