package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.WizardEvent
import com.daldano.core.lists.AppLabels
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.Launchers
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.RestoreOutcome
import com.daldano.core.ops.Restorer
import com.daldano.core.ops.TvShell
import com.daldano.mobile.data.Trace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel(private val trace: Trace) : ViewModel() {
    private var list: DebloatList? = null
    private var log: ActionLog? = null
    private var shell: TvShell? = null
    private val _ui = MutableStateFlow(UiState())

    /** Keeps TV operations strictly one at a time. */
    private val tvLock = Mutex()

    fun restoreEverything() {
        val lg = log ?: return
        // A second tap while a restore is running is ignored, so two restores never overlap.
        if (_ui.value.done.restore is RestoreUi.Running) return
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(done = it.done.copy(restore = RestoreUi.Running(0), note = null)) }
        viewModelScope.launch {
            var restored = 0
            var outcome: RestoreOutcome? = null
            var attempt = 0
            // A dropped connection gets one reconnect and a second run before giving up.
            while (attempt < 2) {
                // If reconnect() returns true, shell must be set by then or the !! throws.
                val tv = shell ?: if (reconnect()) shell!! else null
                if (tv == null) break
                outcome = tvLock.withLock {
                    Restorer(tv, lg).run {
                        // The count is not reset between passes, so a retry keeps counting on from
                        // the first run.
                        restored++
                        _ui.update { it.copy(done = it.done.copy(restore = RestoreUi.Running(restored))) }
                    }
                }
                // Only Disconnected earns another pass; Done and Partial end the loop.
                if (outcome !is RestoreOutcome.Disconnected) break
                // Clearing shell makes the next pass reconnect instead of reusing the dead one.
                shell = null
                attempt++
            }
            trace.line("restore: $outcome")
            // A null outcome, when no connection was ever made, falls to the "stopped answering"
            // message.
            val finished = when (outcome) {
                is RestoreOutcome.Done -> {
                    // Home apps are counted apart: they show up as the home-screen note instead.
                    val turnedOn = outcome.enabled.count { !Launchers.isHomeApp(it) }
                    val homeRestored = outcome.homeRestored
                    // With 3 apps turned on and homeRestored true: "Everything is back the way it
                    // was: 3 apps on, old home screen back."
                    val head = if (turnedOn == 0) {
                        "Nothing to put back: every app is already on" +
                            (if (homeRestored) " and your old home screen is set." else ".")
                    } else {
                        "Everything is back the way it was: " + turnedOn + " " +
                            (if (turnedOn == 1) "app" else "apps") + " on" +
                            (if (homeRestored) ", old home screen back." else ".")
                    }
                    val tail = if (outcome.gone.isEmpty()) {
                        ""
                    } else {
                        " You uninstalled " +
                            outcome.gone.joinToString(", ") { _ui.value.labels[it] ?: AppLabels.label(it) } +
                            " yourself; get " + (if (outcome.gone.size == 1) "it" else "them") +
                            " again from Google Play."
                    }
                    RestoreUi.Finished(head + tail, true)
                }
                is RestoreOutcome.Partial -> RestoreUi.Finished(
                    "${outcome.stillOff.size} apps wouldn't turn back on, so DaldaNo kept your current home screen. Tap Restore everything again.",
                    false,
                )
                else -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same network, then tap Restore everything again.",
                    false,
                )
            }
            _ui.update {
                it.copy(
                    done = it.done.copy(
                        debugCheck = DebugCheck.UNKNOWN,
                        records = lg.records(),
                        restore = finished,
                    )
                )
            }
            // Pairs with Busy(true) at the start of the restore.
            wizard(WizardEvent.Busy(false))
        }
    }
}
