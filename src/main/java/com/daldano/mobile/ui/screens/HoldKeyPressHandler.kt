package com.daldano.mobile.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Press handler for hold-to-repeat keys: marks the key held and
 *  repeats `onTick` while it stays pressed. */
internal class HoldKeyPressHandler(
    private val on: State<Boolean>,
    private val held: MutableState<Boolean>,
    private val onTick: State<() -> Unit>,
) {
    suspend operator fun PressGestureScope.invoke(
        offset: Offset,
    ) {
        // While disabled the press is ignored and held stays false.
        if (!on.value) {
            return
        }
        held.value = true
        try {
            repeatWhileHeld { onTick.value() }
        } finally {
            // Cleared in finally, so a cancelled gesture also drops the held state.
            held.value = false
        }
    }
}
