/*
 * Names the remote screen's colours as fields of one object; Orange and RedSoft are the only fixed
 * ARGB values, both fully opaque.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.ui.graphics.Color
import com.daldano.mobile.ui.CompanionColors

/** Colours of the remote screen, mostly taken from CompanionColors. */
internal object RemotePalette {
    val Backdrop = CompanionColors.background

    val Blue = CompanionColors.blue

    /**
     * BlueSoft takes the raised surface colour.
     */
    val BlueSoft = CompanionColors.raised

    val Card = CompanionColors.card

    val Ink = CompanionColors.text

    val Muted = CompanionColors.secondary

    val Orange = Color(0xFFF0C789)

    val Red = CompanionColors.error

    val RedSoft = Color(0xFF3B292B)
}
