/*
 * Provides the done screen's restore icon as one stored composable lambda, drawn with a fixed
 * colour rather than a theme colour.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared, capture-free composable content used by DoneScreen.
object DoneScreenTexts {

    /**
     * The 0xFF alpha byte makes the tint fully opaque.
     */
    internal val restoreIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Restore, contentDescription = null, tint = Color(0xFF14213A))
    }
}
