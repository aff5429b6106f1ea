/*
 * Colours for the home screen, taken from CompanionColors except the border.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.ui.graphics.Color
import com.daldano.mobile.ui.CompanionColors

internal object HomePalette {
    val Background = CompanionColors.background
    val Card = CompanionColors.card
    val Text = CompanionColors.text
    val Secondary = CompanionColors.secondary
    val Muted = CompanionColors.muted
    val Blue = CompanionColors.blue
    val Green = CompanionColors.green
    /**
     * Border is white at 7.5% alpha, so it only faintly tints whatever it is drawn over.
     */
    val Border = Color.White.copy(alpha = 0.075f)
}
