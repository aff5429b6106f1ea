/*
 * Exposes pieces of a check screen as top-level composable lambda values: a restart icon, two
 * explanatory texts and two identical spinners.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.Spinner

/**
 * The icon gets null as its content description, so accessibility services read no label for it.
 */
val restartIcon: @Composable () -> Unit = { Icon(Icons.Rounded.RestartAlt, null, tint = DaldaNoPalette.ink) }

/**
 * The ColumnScope receiver means this runs only inside a column scope, which stacks the two texts
 * in order.
 */
val checkScreenNotes: @Composable ColumnScope.() -> Unit = {
    Body("TV updates sometimes switch apps back on. This checks your TV against what DaldaNo turned off.", DaldaNoPalette.ink)
    Body("Restarting checks that everything stays off after a reboot. It takes about 2 minutes.", DaldaNoPalette.ink)
}

val checkSpinnerFirst: @Composable () -> Unit = { Spinner() }

val checkSpinnerSecond: @Composable () -> Unit = { Spinner() }
