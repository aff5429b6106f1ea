/*
 * Stores the rescue screen's two spinners and its three numbered recovery steps as composable
 * lambdas for the screen layout to invoke.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.daldano.mobile.ui.NumberedStep
import com.daldano.mobile.ui.Spinner

/**
 * The first and second spinner lambdas are identical, and each simply calls Spinner().
 */
internal val rescueSpinnerFirst: @Composable () -> Unit = { Spinner() }

internal val rescueSpinnerSecond: @Composable () -> Unit = { Spinner() }

/**
 * Step numbers are passed as literals, so adding or reordering a step means renumbering the later
 * calls by hand.
 */
internal val rescueSteps: @Composable ColumnScope.() -> Unit = {
                NumberedStep(1, "Turn the TV off at the wall, wait 10 seconds, and turn it on again.")
                NumberedStep(2, "Keep your phone on the same network.")
                NumberedStep(3, "As soon as the TV answers, DaldaNo turns everything it changed back on.")
            }
