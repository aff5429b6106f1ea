/*
 * Supplies the look screen's two explanatory paragraphs as a ColumnScope lambda, so they stack in
 * whatever column invokes it.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.DaldaNoPalette

/**
 * Both paragraphs use DaldaNoPalette.ink, and their order here is their display order.
 */
internal val lookScreenNotes: @Composable ColumnScope.() -> Unit = {
    Body("Changes the wallpaper, dock and colours of the compatible desktop home screen. Your apps stay the same.", DaldaNoPalette.ink)
    Body("Your own photo: pick any photo from your phone. DaldaNo crops it to fit the TV and makes it small before sending.", DaldaNoPalette.ink)
}
