package com.daldano.mobile.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The repeat loop of a held key: waits HoldDelayMs, then ticks every
 *  HoldEveryMs while the scope is active. */
private class HoldRepeatJob(
    private val tick: () -> Unit,
) {
    suspend operator fun CoroutineScope.invoke() {
        delay(HoldDelayMs)
        // Cancellation ends the loop inside delay; isActive also stops it between ticks.
        while (isActive) {
            tick()
            delay(HoldEveryMs)
        }
    }
}

/** Wait before a held key starts repeating. */
internal const val HoldDelayMs = 400L

/** Time between repeats of a held key. */
internal const val HoldEveryMs = 100L

/** Ticks once at the press, then keeps ticking through [HoldRepeatJob] until the press ends. */
internal suspend fun PressGestureScope.repeatWhileHeld(tick: () -> Unit): Unit = coroutineScope {
    tick()
    val repeat = launch { with(HoldRepeatJob(tick)) { this@launch.invoke() } }
    try {
        tryAwaitRelease()
    } finally {
        repeat.cancel()
    }
}
