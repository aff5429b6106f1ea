/*
 * Holds two fixed Chinese-text composables for the remote screen.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.daldano.mobile.ui.AppText

/**
 * The RowScope receiver means this label can only be invoked inside row content.
 */
internal val remoteOkLabel: @Composable RowScope.() -> Unit = {
    AppText("知道了")
}

internal val remoteSearchHint: @Composable () -> Unit = { AppText("搜索或输入文字") }
