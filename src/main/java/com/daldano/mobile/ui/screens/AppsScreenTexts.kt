/*
 * Composable lambdas for the apps screen's search field and for the confirm and cancel labels of
 * an uninstall prompt, each created once on a singleton object.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.DaldaNoPalette

/**
 * The three search-field lambdas match those of AllAppsScreenTexts, and each
 * captures no state.
 */
internal object AppsScreenTexts {
    /**
     * Only this icon gets a content description; searchIcon passes null, so screen readers skip
     * it.
     */
    val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, contentDescription = "Clear search", tint = DaldaNoPalette.muted) }
    val searchPlaceholder: @Composable () -> Unit = { AppText("Search apps", color = DaldaNoPalette.muted) }
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Search, contentDescription = null, tint = DaldaNoPalette.muted) }
    /**
     * No typography style is passed here, and cancelLabel passes no color either, so both fall
     * back to AppText's own defaults.
     */
    val confirmUninstallLabel: @Composable RowScope.() -> Unit = { AppText("确认卸载", color = DaldaNoPalette.red) }
    val cancelLabel: @Composable RowScope.() -> Unit = { AppText("取消") }
}
