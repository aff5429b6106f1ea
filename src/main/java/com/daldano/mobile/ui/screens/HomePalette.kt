package com.daldano.mobile.ui.screens

import androidx.compose.ui.graphics.Color

internal object HomePalette {
    val Background = Color(0xFF131315)
    val Card = Color(0xFF222224)
    val Text = Color(0xFFE5E1E4)
    val Secondary = Color(0xFFC6C6CB)
    val Muted = Color(0xFF9296A1)
    val Blue = Color(0xFFAAC7FF)
    val Green = Color(0xFF47E266)
    /**
     * Border is white at 7.5% alpha, so it tints whatever surface lies beneath.
     */
    val Border = Color.White.copy(alpha = 0.075f)
}
