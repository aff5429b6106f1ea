package com.daldano.mobile.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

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
