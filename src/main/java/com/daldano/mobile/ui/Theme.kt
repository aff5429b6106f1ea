/*
 * Provides the app's Compose theme. It builds a fixed dark Material 3 color scheme from
 * DaldaNoPalette colors and a set of text styles, and it makes the system bar icons light.
 * DaldaNoTheme applies the bar appearance as a side effect, then wraps the given content in
 * MaterialTheme with that scheme and typography.
 */
package com.daldano.mobile.ui

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * This is only the platform's generic sans-serif family, so every style below renders in the
 * system sans font, and changing this one value changes all of them.
 */
val Nunito: GenericFontFamily = FontFamily.SansSerif

/**
 * Headlines, titles and labelLarge use weight 600, labelMedium uses 500 and body styles use 400.
 * Both label styles leave lineHeight unspecified. Typography slots not listed here keep their
 * Material 3 defaults.
 */
private val typography = Typography(
    headlineLarge = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(600), fontSize = 34.sp, lineHeight = 39.sp),
    headlineMedium = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(600), fontSize = 28.sp, lineHeight = 34.sp),
    titleLarge = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(600), fontSize = 19.sp, lineHeight = 24.sp),
    titleMedium = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(600), fontSize = 16.sp, lineHeight = 21.sp),
    bodyLarge = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(400), fontSize = 16.sp, lineHeight = 23.sp),
    bodyMedium = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(400), fontSize = 14.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(600), fontSize = 16.sp),
    labelMedium = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(500), fontSize = 13.sp),
)

@Composable
fun DaldaNoTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // SideEffect runs after every successful recomposition, so the bar appearance is set again
    // each time. The as? cast gives null when the view's context is not an Activity, and then
    // nothing is changed.
    SideEffect {
        (view.context as? Activity)?.window?.let { window ->
            WindowCompat.getInsetsController(window, view).apply {
                // False here and on the next line asks for light icons on both bars, to suit the
                // dark backdrop.
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }
    // The dark scheme is used whatever the system's dark-mode setting is, and no dynamic color is
    // used. The surfaceContainer slots are mapped to card and grey so that container surfaces take
    // palette colors. Roles not listed keep darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = DaldaNoPalette.blue,
            onPrimary = Color(0xFF14213A),
            primaryContainer = DaldaNoPalette.blueSoft,
            onPrimaryContainer = DaldaNoPalette.blue,
            secondary = DaldaNoPalette.green,
            onSecondary = Color(0xFF102817),
            secondaryContainer = DaldaNoPalette.greenSoft,
            onSecondaryContainer = DaldaNoPalette.greenInk,
            background = DaldaNoPalette.backdrop,
            onBackground = DaldaNoPalette.ink,
            surface = DaldaNoPalette.card,
            onSurface = DaldaNoPalette.ink,
            onSurfaceVariant = DaldaNoPalette.muted,
            outline = DaldaNoPalette.line,
            surfaceVariant = DaldaNoPalette.grey,
            error = DaldaNoPalette.red,
            onError = Color(0xFF381316),
            errorContainer = DaldaNoPalette.redSoft,
            onErrorContainer = DaldaNoPalette.red,
            surfaceContainer = DaldaNoPalette.card,
            surfaceContainerHigh = DaldaNoPalette.grey,
            surfaceContainerHighest = DaldaNoPalette.grey,
            surfaceContainerLow = DaldaNoPalette.card,
        ),
        typography = typography,
        content = content,
    )
}
