package com.daldano.mobile.ui

import androidx.compose.ui.graphics.Color

/**
 * One set of colours for the whole app.
 */
object DaldaNoPalette {
    // Canvas
    val Backdrop = Color(0xFF131315)

    // Surfaces
    val Card = Color(0xFF222224)
    /**
     * Ink, Muted and Line step down in lightness. Line is only slightly lighter than Card.
     */
    val Ink = Color(0xFFE5E1E4)
    val Muted = Color(0xFFA5A5AD)
    val Line = Color(0xFF36363A)

    // Accent
    val Blue = Color(0xFFAAC7FF)
    val BlueSoft = Color(0xFF293244)

    // Success
    val Green = Color(0xFF47E266)
    val GreenSoft = Color(0xFF203B28)
    val GreenInk = Color(0xFF69DF83)

    // Warning
    val Orange = Color(0xFFD6B886)
    /**
     * Amber is the dark warning tone. Orange and AmberInk are the light ones.
     */
    val Amber = Color(0xFF3B3021)
    val AmberInk = Color(0xFFF0C788)

    // Muted fill
    val Grey = Color(0xFF333337)

    // Decorative accents
    val Purple = Color(0xFFA5A5AD)
    val Yellow = Color(0xFF2A2A2C)

    // Destructive
    val Red = Color(0xFFFF9B9B)
    val RedSoft = Color(0xFF40282C)
}
