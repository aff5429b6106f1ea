package com.daldano.mobile.ui

import androidx.compose.ui.graphics.Color

/**
 * One set of colours for the whole app.
 */
object DaldaNoPalette {
    // Canvas
    val backdrop = Color(0xFF131315)

    // Surfaces
    val card = Color(0xFF222224)
    /**
     * Ink, Muted and Line step down in lightness. Line is only slightly lighter than Card.
     */
    val ink = Color(0xFFE5E1E4)
    val muted = Color(0xFFA5A5AD)
    val line = Color(0xFF36363A)

    // Accent
    val blue = Color(0xFFAAC7FF)
    val blueSoft = Color(0xFF293244)

    // Success
    val green = Color(0xFF47E266)
    val greenSoft = Color(0xFF203B28)
    val greenInk = Color(0xFF69DF83)

    // Warning
    val orange = Color(0xFFD6B886)
    /**
     * Amber is the dark warning tone. Orange and AmberInk are the light ones.
     */
    val amber = Color(0xFF3B3021)
    val amberInk = Color(0xFFF0C788)

    // Muted fill
    val grey = Color(0xFF333337)

    // Decorative accents
    val purple = Color(0xFFA5A5AD)
    val yellow = Color(0xFF2A2A2C)

    // Destructive
    val red = Color(0xFFFF9B9B)
    val redSoft = Color(0xFF40282C)

    // Plain white, for text on strong fills
    val white = Color.White
}
