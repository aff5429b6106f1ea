/*
 * Defines a reusable composable lambda that draws the outlined settings gear icon for the hub
 * screen.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val hubSettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Settings,
        contentDescription = "Settings",
        modifier = Modifier.size(22.dp),
        tint = HomePalette.Secondary,
    )
}
