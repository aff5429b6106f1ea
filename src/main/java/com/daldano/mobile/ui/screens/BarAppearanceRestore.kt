/*
 * Puts saved status and navigation bar icon lightness back when a Compose disposable effect is
 * disposed.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class BarAppearanceRestore(
    private val statusLight: Boolean?,
    private val navLight: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null saved flag or controller leaves that bar unchanged.
        statusLight?.let { controller?.isAppearanceLightStatusBars = it }
        navLight?.let { controller?.isAppearanceLightNavigationBars = it }
    }
}
