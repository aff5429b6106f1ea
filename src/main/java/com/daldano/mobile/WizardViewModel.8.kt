package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.Attempt
import com.daldano.core.flow.FoundTv
import com.daldano.core.flow.WizardEvent
import com.daldano.core.ops.TvReader
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.mobile.data.Trace
import com.daldano.mobile.net.Backend
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel : ViewModel() {

    var backend: Backend? = null

    var found: FoundTv? = null

    var shell: TvShell? = null
    var snapshot: TvSnapshot? = null

    private val trace = Trace()

    private val _ui = MutableStateFlow(UiState())

    // Serializes every operation that goes through the TV shell.
    private val tvLock = Mutex()

    private companion object

    fun rebootTest() {
        // With no backend or found TV, this returns before marking the wizard busy.
        val b = backend ?: return; val f = found ?: return
        wizard(WizardEvent.Busy(true))
        _ui.update {
            it.copy(
                check = it.check.copy(
                    note = "Restarting your TV…",
                    restore = null,
                ),
            )
        }
        viewModelScope.launch {
            // A failed reboot command is ignored, so the wait and reconnect still run.
            shell?.let { sh ->
                runCatching { tvLock.withLock { sh.run("reboot") } }
            }
            // The old shell is closed and cleared before polling, so nothing uses it while the TV
            // is down.
            b.close(shell); shell = null
            trace.line("reboot test: restarting")
            // Worst case is about 15 s + 36 × 5 s = 195 s before giving up, plus the time each
            // connect takes.
            kotlinx.coroutines.delay(15_000)
            // Poll every 5 s, up to 36 times, until the TV accepts a connection again.
            var back = false
            val attempts = 36
            for (i in 1..attempts) {
                // Minutes left rounds down, then adds one. At i=1 it is 35*5/60+1 = 3, and at i=36
                // it is 1, so it never shows 0.
                _ui.update { it.copy(check = it.check.copy(note = "Waiting for your TV to start… ${(attempts - i) * 5 / 60 + 1} min left")) }
                val link = runCatching { b.connect(f) {} }.getOrNull()
                if (link != null && link.attempt == Attempt.CONNECTED && link.shell != null) {
                    shell = link.shell; back = true; break
                }
                kotlinx.coroutines.delay(5_000)
            }
            trace.line("reboot test: back=$back")
            if (back) runCatching { tvLock.withLock { shell?.let { snapshot = TvReader.snapshot(it) } } }
            _ui.update {
                it.copy(check = it.check.copy(
                    note = null,
                    restore = if (back) null else RestoreUi.Finished(
                        "Your TV hasn't come back yet. Check it's on, then reconnect from the first screen.", false),
                ))
            }
            wizard(WizardEvent.Busy(false))
            // The check runs only once the snapshot is refreshed and busy is cleared.
            if (back) runCheck()
        }
    }
}
