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
 * The three search-field lambdas match those of ComposableSingletonsAllAppsScreen, and each
 * captures no state.
 */
internal object ComposableSingletonsAppsScreen {
    val `lambda-1`: @Composable () -> Unit = { Icon(Icons.Rounded.Close, contentDescription = "Clear search", tint = DaldaNoPalette.muted) }
    val `lambda-2`: @Composable () -> Unit = { AppText("Search apps", color = DaldaNoPalette.muted) }
    val `lambda-3`: @Composable () -> Unit = { Icon(Icons.Rounded.Search, contentDescription = null, tint = DaldaNoPalette.muted) }
    /**
     * Only this label is tinted red. The next label passes no color.
     */
    val `lambda-4`: @Composable RowScope.() -> Unit = { AppText("确认卸载", color = DaldaNoPalette.red) }
    val `lambda-5`: @Composable RowScope.() -> Unit = { AppText("取消") }
}
